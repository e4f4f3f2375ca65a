/*
 * Scheduler endpoint support: reads each endpoint's interval property as the delay and wraps its
 * trigger in a runnable that fires with a new context. The runnable logs a failed run instead of
 * letting the exception escape.
 */
package io.toro.integrate.endpoint;

import io.toro.integrate.core.endpoint.Endpoint;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fires scheduler endpoints every {@code interval} milliseconds, each run with a fresh context.
 */
public final class SchedulerTriggerFactory extends DeferredRunnableTriggerFactory<Endpoint, Object> {

    static final String INTERVAL = "interval";

    private static final Logger logger = LoggerFactory.getLogger(SchedulerTriggerFactory.class);

    public SchedulerTriggerFactory() {
        // One pool of two threads is shared by all endpoints this factory schedules.
        super(Endpoint.class, Executors.newScheduledThreadPool(2));
        setShouldGracefullyClose(true);
    }

    @Override
    public Endpoint.Type getTriggerType() {
        return Endpoint.Type.SCHEDULER;
    }

    @Override
    long extractDelay(Endpoint endpoint, TimeUnit expectedTimeUnit) {
        // The property is trimmed and parsed, and the number is returned as it is. For example, "
        // 5000 " gives 5000. A missing value becomes the text "null" and throws
        // NumberFormatException, as does any non-numeric text.
        return Long.parseLong(String.valueOf(endpoint.properties().get(INTERVAL)).trim());
    }

    @Override
    RunnableTrigger<Object> createRunnableTrigger(Endpoint endpoint, Trigger<Object> trigger) {
        return () -> {
            try {
                // Each run gets a new context, so values do not carry over between runs.
                trigger.fire(Context.create());
            } catch (RuntimeException e) {
                // Only RuntimeException is caught and logged; errors still propagate out of the
                // runnable.
                logger.warn("Scheduled run of endpoint '{}' failed", endpoint.name(), e);
            }
        };
    }
}
