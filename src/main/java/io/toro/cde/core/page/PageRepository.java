/*
 * Filterable CRUD storage of pages keyed by their string id.
 */
package io.toro.cde.core.page;

import io.toro.cde.core.common.FilterableCrudRepository;

public interface PageRepository extends FilterableCrudRepository<Page, String> {
}
