/*
 * Backs a Context with its own HashMap, storing values under string keys and casting them to
 * whatever type the caller expects on read.
 */
package io.toro.integrate.endpoint;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

final class MapContext implements Context {

    private final Map<String, Object> map;

    MapContext() {
        this(new HashMap<>());
    }

    /**
     * Copies the given map, so later changes to the caller's map do not reach this context, and
     * changes here do not reach the caller's map.
     */
    MapContext(Map<String, Object> map) {
        this.map = new HashMap<>(Preconditions.checkNotNull(map, "null map"));
    }

    @Override
    public boolean containsKey(String key) {
        return this.map.containsKey(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> V get(String key) {
        // The cast is unchecked; a wrong expected type surfaces as a ClassCastException where the
        // caller uses the value, not here.
        return (V) this.map.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> V put(String key, V value) {
        return (V) this.map.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> V remove(String key) {
        return (V) this.map.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public Map<String, Object> asMap() {
        return new HashMap<>(this.map);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.map);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof MapContext)) {
            return false;
        }

        return MapContext.class.cast(obj).map.equals(this.map);
    }

    @Override
    public String toString() {
        return "Map{" + this.map + "}";
    }
}
