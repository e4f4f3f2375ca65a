package io.toro.integrate.cache;

/**
 * A key-value cache.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface Cache<K, V> {

  /**
   * @return the cached value, or null when absent or expired
   */
  V get(K key);

  void put(K key, V value);

  /**
   * Removes the value of the key, if any.
   */
  void invalidate(K key);
}
