/*
 * Builds Guava caches from a configuration block and wraps each in the program's Cache interface,
 * whose get returns null when a key is absent. Each built cache is recorded in a thread-safe list,
 * so close can empty them all.
 */
package io.toro.integrate.cache;

import com.google.common.cache.CacheBuilder;
import com.typesafe.config.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Caches backed by Guava's cache, provider {@code guava}. Reads {@code maximum-size} (entries) and
 * {@code expire-after-write} (a duration) when the configuration gives them.
 */
public class GuavaCacheFactory implements CacheFactory {

  private static final String KEY_MAXIMUM_SIZE = "maximum-size";
  private static final String KEY_EXPIRE_AFTER_WRITE = "expire-after-write";

  private final List<com.google.common.cache.Cache<?, ?>> created = new CopyOnWriteArrayList<>();

  @Override
  public String name() {
    return "guava";
  }

  @Override
  public <K, V> Cache<K, V> create(String name, Config config) {
    CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
    if (config.hasPath(KEY_MAXIMUM_SIZE)) {
      builder.maximumSize(config.getLong(KEY_MAXIMUM_SIZE));
    }
    if (config.hasPath(KEY_EXPIRE_AFTER_WRITE)) {
      // The duration is read in nanoseconds, the finest unit, so a value such as 1500ms keeps its
      // precision. When neither key is given, entries never expire and are never evicted by size.
      builder.expireAfterWrite(config.getDuration(KEY_EXPIRE_AFTER_WRITE, TimeUnit.NANOSECONDS),
          TimeUnit.NANOSECONDS);
    }
    com.google.common.cache.Cache<K, V> cache = builder.build();
    created.add(cache);
    return new Cache<K, V>() {
      @Override
      public V get(K key) {
        return cache.getIfPresent(key);
      }

      @Override
      public void put(K key, V value) {
        cache.put(key, value);
      }

      @Override
      public void invalidate(K key) {
        cache.invalidate(key);
      }
    };
  }

  /**
   * Empties every cache this factory created.
   */
  @Override
  public void close() {
    created.forEach(com.google.common.cache.Cache::invalidateAll);
    // Clearing the list drops the references to the emptied caches. Wrappers already handed out
    // still work, but a later close no longer empties them.
    created.clear();
  }
}
