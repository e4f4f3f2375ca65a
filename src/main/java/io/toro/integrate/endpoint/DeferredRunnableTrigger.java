/*
 * Represents a periodic task already submitted to a scheduler. The scheduled future does the
 * firing, and this object only cancels it, at most once.
 */
package io.toro.integrate.endpoint;

import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

final class DeferredRunnableTrigger<T> implements DeferredTrigger<T> {

    private final ScheduledFuture scheduledFuture;
    private final AtomicBoolean stillRunning;

    DeferredRunnableTrigger(ScheduledFuture scheduledFuture) {
        this.scheduledFuture = Preconditions.checkNotNull(scheduledFuture, "null scheduledFuture");
        // A completed or cancelled future is rejected here, so the flag below starts as true.
        Preconditions.checkState(!scheduledFuture.isDone(), "scheduledFuture must not be done");
        this.stillRunning = new AtomicBoolean(!scheduledFuture.isDone());
    }

    @Override
    public T fire(Context context) {
        throw new UnsupportedOperationException("This trigger '"
                + this + "' does not support direct calls "
                + "to 'fire' on context '" + context + "'. "
                + "The constructor arg 'scheduledFuture' is expected "
                + "to handle this logic");
    }

    @Override
    public void stop(Runnable callback) {

        // The compare-and-set lets only the first stop cancel the future and run its callback.
        // Later or concurrent calls return without running theirs.
        if (!stillRunning.compareAndSet(true, false)) {
            return;
        }

        // Passing true interrupts the task if it is running at that moment.
        scheduledFuture.cancel(true);
        callback.run();
    }

}
