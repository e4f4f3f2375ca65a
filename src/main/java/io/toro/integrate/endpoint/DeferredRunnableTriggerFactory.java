package io.toro.integrate.endpoint;

import com.google.common.base.Preconditions;

import io.toro.integrate.core.endpoint.Endpoint;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <T> deferred trigger instances produced by this base factory may
 *            only be associated with endpoint instances of this type
 * @param <R> the type of instances that the {@link DeferredTrigger} emits when firing
 */
abstract class DeferredRunnableTriggerFactory<T extends Endpoint, R> extends BaseDeferredTriggerFactory<T, R> {

    private static final Logger logger = LoggerFactory.getLogger(DeferredRunnableTriggerFactory.class);

    /**
     * extractDelay is asked for milliseconds, the unit used for scheduling.
     */
    private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MILLISECONDS;

    private final ScheduledExecutorService executor;
    private boolean shouldGracefullyClose = false;

    DeferredRunnableTriggerFactory(Class<T> endpointType, ScheduledExecutorService executor) {
        super(endpointType);
        this.executor = Preconditions.checkNotNull(executor, "null executor");
    }

    public void setShouldGracefullyClose(boolean shouldGracefullyClose) {
        this.shouldGracefullyClose = shouldGracefullyClose;
    }

    @Override
    public DeferredTrigger<R> create(T endpoint, Trigger<R> trigger) {

        // Checked before scheduling, so a failing subclass never leaves a scheduled task behind.
        RunnableTrigger runnableTrigger = createRunnableTrigger(endpoint, trigger);
        if (runnableTrigger == null) {
            throw new AssertionError("Subclass must not return null runnableTrigger");
        }

        // For example, 5000 means the first run starts immediately and each later run starts 5000
        // ms after the previous one ends.
        long interval = extractDelay(endpoint, DEFAULT_TIME_UNIT);
        // Zero or negative is rejected here with the value in the message.
        if (interval <= 0) {
            throw new IllegalArgumentException("Interval can't be <= 0, got " + interval);
        }

        // Fixed delay means runs never overlap. Per ScheduledExecutorService, if a run throws,
        // later runs are suppressed.
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(runnableTrigger, 0, interval, DEFAULT_TIME_UNIT);

        return new DeferredRunnableTrigger<>(future);
    }

    abstract long extractDelay(T endpoint, TimeUnit expectedTimeUnit);

    abstract RunnableTrigger<R> createRunnableTrigger(T endpoint, Trigger<R> trigger);

    @Override
    public void close() throws Exception {

        // When false, shutdownNow interrupts running tasks and returns the queued ones, each of
        // which is logged. Otherwise shutdown stops new submissions without interrupting.
        if (!shouldGracefullyClose) {
            List<Runnable> runnables = executor.shutdownNow();
            for (Runnable runnable : runnables) {
                logger.info("Trigger '{}' was cancelled because the factory '{}' is shutting down", runnable, this);
            }
        } else {
            executor.shutdown();
        }

    }

}
