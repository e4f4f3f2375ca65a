/*
 * Wraps a deferred trigger so that every context passed to fire first goes through a transformer,
 * and the delegate receives only the transformer's result.
 */
package io.toro.integrate.endpoint;

import com.google.common.base.Preconditions;

import java.util.function.UnaryOperator;

final class ContextModifyingDeferredTrigger<T> implements DeferredTrigger<T> {

    private final DeferredTrigger<T> delegate;
    private final UnaryOperator<Context> transformer;


    ContextModifyingDeferredTrigger(DeferredTrigger<T> delegate, UnaryOperator<Context> transformer) {
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
        this.transformer = Preconditions.checkNotNull(transformer, "null transformer");
    }

    @Override
    public T fire(Context context) {

        Context transformed = transformer.apply(context);

        return delegate.fire(transformed);
    }

    @Override
    public void stop(Runnable callback) {
        // The callback is passed through unchanged, so it runs whenever and however the delegate
        // runs it.
        delegate.stop(callback);
    }

}
