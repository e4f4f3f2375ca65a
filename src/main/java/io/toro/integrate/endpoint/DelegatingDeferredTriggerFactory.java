/*
 * Forwards every DeferredTriggerFactory call, close included, unchanged to a wrapped factory, so a
 * subclass can override selected methods and inherit the rest.
 */
package io.toro.integrate.endpoint;

import com.google.common.base.Preconditions;

import io.toro.integrate.core.endpoint.Endpoint;

import java.util.Map;

class DelegatingDeferredTriggerFactory<T extends Endpoint, R> implements DeferredTriggerFactory<T, R> {

    private final DeferredTriggerFactory<T, R> delegate;

    /**
     * Rejects a null delegate here with a NullPointerException, so none of the forwarding methods
     * needs its own null check.
     */
    DelegatingDeferredTriggerFactory(DeferredTriggerFactory<T, R> delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
    }

    @Override
    public DeferredTrigger<R> create(T endpoint, Trigger<R> trigger) {
        return delegate.create(endpoint, trigger);
    }

    @Override
    public Map<String, Class> getContextTypeMap() {
        return delegate.getContextTypeMap();
    }

    @Override
    public Endpoint.Type getTriggerType() {
        return delegate.getTriggerType();
    }

    @Override
    public boolean supports(Endpoint endpoint) {
        return delegate.supports(endpoint);
    }

    @Override
    public void close() throws Exception {
        delegate.close();
    }
}
