package io.toro.integrate.cache;

import com.typesafe.config.Config;

/**
 * Creates caches of one provider. Implementations are found through
 * {@link java.util.ServiceLoader} and need a public no-arg constructor.
 */
public interface CacheFactory extends AutoCloseable {

  /**
   * @return the provider name, as given by the {@code provider} entry of a cache configuration
   */
  String name();

  /**
   * Creates a cache.
   *
   * @param name   the cache name
   * @param config the cache's configuration block
   */
  <K, V> Cache<K, V> create(String name, Config config);
}
