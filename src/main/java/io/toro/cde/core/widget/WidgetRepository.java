/*
 * Filterable CRUD repository of widgets, keyed by their string id.
 */
package io.toro.cde.core.widget;

import io.toro.cde.core.common.FilterableCrudRepository;

public interface WidgetRepository extends FilterableCrudRepository<Widget, String> {
}
