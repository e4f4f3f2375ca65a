package io.toro.integrate.endpoint;

import io.toro.integrate.core.endpoint.Endpoint;

/**
 * Runs around each fire of a trigger.
 */
interface TriggerInterceptor {

    /** Returning false skips the fire. */
    boolean preFire(Context context, Endpoint endpoint);

    void postFireSuccess(Context context, Endpoint endpoint, Object result);

    void postFireFailed(Context context, Endpoint endpoint, Throwable throwable);

    void afterCompletion(Context context, Endpoint endpoint);
}
