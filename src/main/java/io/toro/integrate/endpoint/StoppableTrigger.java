package io.toro.integrate.endpoint;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link Trigger} that is used to reference and stop application.
 *
 * <p>Fire method is not supported and always throws {@link UnsupportedOperationException}
 *
 */
public class StoppableTrigger implements DeferredTrigger<Void> {

  private final String name;
  private final Runnable stopCallback;
  private final AtomicBoolean stillRunning;

  /**
   * The name is optional. When null or empty, toString falls back to Object's form.
   */
  public StoppableTrigger(String name, Runnable stopCallback) {
    this.name = name;
    this.stopCallback = Preconditions.checkNotNull(stopCallback, "null stop callback");
    this.stillRunning = new AtomicBoolean(true);
  }

  @Override
  public Void fire(Context context) {
    throw new UnsupportedOperationException("");
  }

  /**
   * Only the first call runs the callbacks. compareAndSet makes this hold across threads, and
   * later calls return without running the given callback.
   */
  @Override
  public void stop(Runnable callback) {
    if (!stillRunning.compareAndSet(true, false)) {
      return;
    }
    this.stopCallback.run();
    callback.run();
  }

  @Override
  public String toString() {
    return Strings.isNullOrEmpty(this.name) ? super.toString() : this.name;
  }

}
