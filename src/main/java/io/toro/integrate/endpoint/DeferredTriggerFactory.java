package io.toro.integrate.endpoint;

import io.toro.integrate.core.endpoint.Endpoint;

import java.util.Map;

/**
 * Starts the listener or schedule of the endpoints of one type.
 */
public interface DeferredTriggerFactory<T extends Endpoint, R> extends AutoCloseable {

    /** Starts firing the trigger for the endpoint; throws when the endpoint is invalid. */
    DeferredTrigger<R> create(T endpoint, Trigger<R> trigger);

    boolean supports(Endpoint endpoint);

    Endpoint.Type getTriggerType();

    /** The keys, and their types, that this factory's triggers put into the context. */
    Map<String, Class> getContextTypeMap();
}
