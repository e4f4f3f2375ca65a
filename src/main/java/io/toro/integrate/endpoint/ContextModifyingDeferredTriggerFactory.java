/*
 * Decorates another trigger factory so that each deferred trigger it creates rewrites incoming
 * contexts with one shared context operator. It also advertises the operator's context keys
 * alongside the delegate's.
 */
package io.toro.integrate.endpoint;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.toro.integrate.core.endpoint.Endpoint;

import java.util.Map;

final class ContextModifyingDeferredTriggerFactory<T extends Endpoint, R> extends DelegatingDeferredTriggerFactory<T, R> {

    private final ContextOperator contextOperator;

    ContextModifyingDeferredTriggerFactory(DeferredTriggerFactory<T,R> delegate, ContextOperator contextOperator) {
        super(delegate);

        Preconditions.checkNotNull(contextOperator, "null context operator");

        this.contextOperator = contextOperator;
    }

    @Override
    public DeferredTrigger<R> create(T endpoint, Trigger<R> trigger) {
        DeferredTrigger<R> delegate = super.create(endpoint, trigger);
        // The operator is accepted where a UnaryOperator<Context> is expected, and the same
        // instance is shared by every trigger this factory creates.
        return new ContextModifyingDeferredTrigger<>(delegate, contextOperator);
    }

    @Override
    public Map<String, Class> getContextTypeMap() {
        // Guava's builder throws IllegalArgumentException at build when both maps hold the same
        // key, so the operator must not list a key the delegate already declares.
        return new ImmutableMap.Builder<String, Class>()
                .putAll(super.getContextTypeMap())
                .putAll(contextOperator.getContextTypeMap())
                .build();
    }

}
