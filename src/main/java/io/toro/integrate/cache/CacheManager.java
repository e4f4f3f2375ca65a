package io.toro.integrate.cache;

import java.io.File;

/**
 * Hands out named caches described in a configuration file.
 */
public interface CacheManager extends AutoCloseable {

  /**
   * Creates a manager for the caches of a HOCON configuration file. Each cache is a block named
   * after it, with a {@code provider} entry naming a {@link CacheFactory}.
   *
   * @param configurationFile not null; read when a cache is first asked for
   * @return a new manager
   */
  static CacheManager create(File configurationFile) {
    return new DefaultCacheManager(configurationFile);
  }

  /**
   * Gets the cache of the given name, creating it on first use.
   *
   * @param name not empty
   * @return the same cache for the same name
   * @throws CacheManagerException if the file or the cache's configuration is not usable
   */
  <K, V> Cache<K, V> getCache(String name);

  @Override
  void close();
}
