package io.toro.integrate.common;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.NoSuchElementException;

/**
 * Hands out the items of a source in batches of a fixed size, in order.
 *
 * @param <T> item type
 */
public abstract class AbstractBatch<T> {

  private final int size;
  private long nextIndex;

  protected AbstractBatch(int size) {
    Preconditions.checkArgument(size > 0, "size must be positive");
    this.size = size;
  }

  /**
   * Creates a batch over a collection, taken in its iteration order.
   *
   * @param collection not null
   * @param size       the most items a take returns, positive
   */
  public static <T> AbstractBatch<T> of(Collection<T> collection, int size) {
    return new DefaultBatch<>(collection, size);
  }

  /**
   * @return true while items are left to take
   */
  public boolean hasNext() {
    return nextIndex < totalItems();
  }

  /**
   * Takes the next batch: up to the batch size of the items left.
   *
   * @throws NoSuchElementException when no item is left
   */
  public Collection<T> take() {
    if (!hasNext()) {
      throw new NoSuchElementException("No items left");
    }
    Collection<T> items = doTake();
    nextIndex += items.size();
    return items;
  }

  /**
   * @return the index of the first item the next take returns
   */
  protected long nextIndex() {
    return nextIndex;
  }

  /**
   * @return the most items the next take returns
   */
  protected long takeSize() {
    return Math.min(size, totalItems() - nextIndex);
  }

  /**
   * Reads the items from {@link #nextIndex()}, at most {@link #takeSize()} of them.
   */
  protected abstract Collection<T> doTake();

  /**
   * @return the number of items of the source
   */
  public abstract long totalItems();
}
