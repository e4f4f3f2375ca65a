/*
 * Serves batches of a collection in its iteration order; the paging state is held by
 * AbstractBatch.
 */
package io.toro.integrate.common;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.stream.Collectors;

class DefaultBatch<T> extends AbstractBatch<T> {

  private final Collection<T> collection;

  DefaultBatch(Collection<T> collection, int size) {
    super(size);
    this.collection = Preconditions.checkNotNull(collection, "null collection");
  }

  @Override
  protected Collection<T> doTake() {
    // Streams from the start on every call: with nextIndex() 4 and takeSize() 3 it returns the
    // fifth to seventh items.
    return collection.stream().skip(nextIndex()).limit(takeSize()).collect(Collectors.toList());
  }

  @Override
  public long totalItems() {
    return collection.size();
  }
}
