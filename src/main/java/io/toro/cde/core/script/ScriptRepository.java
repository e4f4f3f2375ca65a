/*
 * Filterable CRUD repository of scripts, keyed by their string id.
 */
package io.toro.cde.core.script;

import io.toro.cde.core.common.FilterableCrudRepository;

public interface ScriptRepository extends FilterableCrudRepository<Script, String> {
}
