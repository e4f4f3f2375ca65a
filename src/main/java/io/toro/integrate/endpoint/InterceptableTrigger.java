/*
 * Wraps a trigger so that an ordered chain of interceptors runs around each firing for one
 * endpoint. Pre-fire hooks run first to last and can veto the call. Success, failure and
 * completion hooks run last to first, so the first interceptor sees the outcome last, as in a
 * nested stack.
 */
package io.toro.integrate.endpoint;

import com.google.common.base.Preconditions;

import io.toro.integrate.core.endpoint.Endpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class InterceptableTrigger<T> implements Trigger<T> {

    private static final Logger logger = LoggerFactory.getLogger(InterceptableTrigger.class);

    private final Trigger<T> delegate;
    private final Endpoint endpoint;
    private final TriggerInterceptor[] interceptors;

    InterceptableTrigger(Trigger<T> delegate, Endpoint endpoint, TriggerInterceptor[] interceptors) {
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
        this.endpoint = Preconditions.checkNotNull(endpoint, "null endpoint");
        this.interceptors = Preconditions.checkNotNull(interceptors);
    }

    /**
     * Example with interceptors A, B, C where B's preFire returns false: A and B run preFire, C
     * does not, the delegate is skipped and null is returned, yet the finally block still calls
     * afterCompletion on C, B and A. An exception from the delegate, from a preFire or from a
     * postFireSuccess hook runs postFireFailed on every interceptor in reverse, and the exception
     * is then rethrown.
     */
    @Override
    public T fire(Context context) {
        try {
            if (!applyPreFire(context, this.endpoint)) {
                return null;
            }
            T result = this.delegate.fire(context);
            this.applyPostFireSuccess(context, this.endpoint, result);
            return result;
        } catch (Throwable ex) {
            this.applyPostFireFailed(context, this.endpoint, ex);
            throw ex;
        } finally {
            this.afterCompletion(context, this.endpoint);
        }
    }

    /**
     * Stops at the first interceptor that returns false; later interceptors are not asked.
     */
    private boolean applyPreFire(Context context, Endpoint endpoint) {
        for (TriggerInterceptor interceptor : this.interceptors) {
            if (!interceptor.preFire(context, endpoint)) {
                return false;
            }
        }
        return true;
    }

    private void applyPostFireSuccess(Context context, Endpoint endpoint, T result) {
        for (int i = this.interceptors.length - 1; i >= 0; i--) {
            TriggerInterceptor interceptor = this.interceptors[i];
            logger.trace("Executing interceptor '{}' after trigger success on context '{}' for endpoint '{}'", interceptor, context, endpoint);
            interceptor.postFireSuccess(context, endpoint, result);
        }
    }

    private void applyPostFireFailed(Context context, Endpoint endpoint, Throwable throwable) {
        for (int i = this.interceptors.length - 1; i >= 0; i--) {
            TriggerInterceptor interceptor = this.interceptors[i];
            logger.trace("Executing interceptor '{}' after trigger failed on context '{}' for endpoint '{}'", interceptor, context, endpoint);
            interceptor.postFireFailed(context, endpoint, throwable);
        }
    }

    private void afterCompletion(Context context, Endpoint endpoint) {
        for (int i = this.interceptors.length - 1; i >= 0; i--) {
            TriggerInterceptor interceptor = this.interceptors[i];
            logger.trace("Executing interceptor '{}' after trigger completion on context '{}' for endpoint '{}'", interceptor, context, endpoint);
            interceptor.afterCompletion(context, endpoint);
        }
    }
}
