/*
 * Forwards every Context operation unchanged to a wrapped context. Equality, hashing and the
 * string form also depend only on that wrapped context.
 */
package io.toro.integrate.endpoint;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Objects;

class DelegatingContext implements Context {

    private final Context delegate;

    DelegatingContext(Context delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
    }

    @Override
    public boolean containsKey(String key) {
        return delegate.containsKey(key);
    }

    @Override
    public <V> V get(String key) {
        return delegate.get(key);
    }

    @Override
    public <V> V put(String key, V value) {
        return delegate.put(key, value);
    }

    @Override
    public <V> V remove(String key) {
        return delegate.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }

    @Override
    public Map<String, Object> asMap() {
        return delegate.asMap();
    }

    @Override
    public int hashCode() {
        // Objects.hash of a single value gives 31 plus the delegate's hash, which stays consistent
        // with equals because both use only the delegate.
        return Objects.hash(delegate);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        // Because of this check, a wrapper never equals its own bare delegate. Two wrappers,
        // including subclass instances, around equal delegates do compare equal.
        if (!(obj instanceof DelegatingContext)) {
            return false;
        }

        return Objects.equals(delegate, DelegatingContext.class.cast(obj).delegate);
    }

    @Override
    public String toString() {
        return "Delegate{" + delegate.toString() + "}";
    }
}
