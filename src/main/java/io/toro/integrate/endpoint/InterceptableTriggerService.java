/*
 * Decorates a trigger service so that triggers resolved by endpoint come back wrapped in
 * InterceptableTrigger, all sharing one interceptor array. Lookups by trigger id and
 * compatible-type queries pass through unchanged.
 */
package io.toro.integrate.endpoint;

import com.google.common.base.Preconditions;

import io.toro.integrate.core.endpoint.Endpoint;

import java.util.Collection;

final class InterceptableTriggerService<T> implements TriggerService<T> {

    private final TriggerService<T> delegate;
    private final TriggerInterceptor[] interceptors;

    InterceptableTriggerService(TriggerService<T> delegate, TriggerInterceptor[] interceptors) {
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
        this.interceptors = Preconditions.checkNotNull(interceptors, "null interceptors");
    }

    @Override
    public Trigger<T> resolve(String triggerId, Endpoint.Type endpointType) {
        return this.delegate.resolve(triggerId, endpointType);
    }

    @Override
    public Trigger<T> resolve(Endpoint endpoint) {
        Trigger<T> trigger = this.delegate.resolve(endpoint);
        return new InterceptableTrigger<>(trigger, endpoint, this.interceptors);
    }

    @Override
    public Collection<Endpoint.Type> resolveCompatibleTypes(String triggerId) {
        return this.delegate.resolveCompatibleTypes(triggerId);
    }
}
