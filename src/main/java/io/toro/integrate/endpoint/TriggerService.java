package io.toro.integrate.endpoint;

import io.toro.integrate.core.endpoint.Endpoint;

import java.util.Collection;

/**
 * Finds the trigger, the service an endpoint runs.
 */
interface TriggerService<T> {

    /** The trigger the endpoint is set to run; never null. */
    Trigger<T> resolve(Endpoint endpoint);

    Trigger<T> resolve(String triggerId, Endpoint.Type endpointType);

    Collection<Endpoint.Type> resolveCompatibleTypes(String triggerId);
}
