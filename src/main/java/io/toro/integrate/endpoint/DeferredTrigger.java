package io.toro.integrate.endpoint;

/**
 * A started endpoint's listener or schedule, firing its trigger until stopped.
 */
public interface DeferredTrigger<T> extends Trigger<T> {

    /** Stops firing, then runs the callback; only the first call does anything. */
    void stop(Runnable callback);

    default void stop() {
        stop(() -> {
        });
    }
}
