package io.toro.integrate.endpoint;

import io.toro.integrate.core.endpoint.Endpoint;

import java.util.Collections;
import java.util.Map;

/**
 * base implementation for {@link DeferredTriggerFactory}.
 *
 * @param <T> endpoint type
 * @param <R> the type of instances that the {@link DeferredTrigger} emits when firing
 */
public abstract class BaseDeferredTriggerFactory<T extends Endpoint, R> implements DeferredTriggerFactory<T, R> {

    /**
     * Package-private so subclasses in this package can read the declared endpoint type.
     */
    final Class<T> endpointType;

    protected BaseDeferredTriggerFactory(Class<T> endpointType) {
        this.endpointType = endpointType;
    }

    /**
     * Final so the null and type checks always run before doSupports. A null endpoint is never
     * supported, and doSupports may assume the endpoint is a T.
     */
    @Override
    public final boolean supports(Endpoint endpoint) {
        if (endpoint == null) {
            return false;
        }
        return this.endpointType.isAssignableFrom(endpoint.getClass())
                && doSupports(endpoint);
    }

    @Override
    public Map<String, Class> getContextTypeMap() {
        return Collections.emptyMap();
    }

    /**
     * By default, a factory matches only endpoints whose type is the same instance as its trigger
     * type.
     */
    boolean doSupports(Endpoint endpoint) {
        return getTriggerType() == endpoint.type();
    }

    @Override
    public void close() throws Exception {
        // nothing to do
    }

    @Override
    public String toString() {
        // Relies on getTriggerType() being non-null.
        return getTriggerType().getKey() + "[Factory@" + Integer.toHexString(hashCode()) + "]";
    }
}
