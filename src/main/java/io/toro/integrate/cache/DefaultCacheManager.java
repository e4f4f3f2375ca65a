/*
 * Creates named caches on demand from a Typesafe Config file and keeps each one for reuse.
 * getCache returns a stored cache when one exists. Otherwise createCache reads the file, takes the
 * block under the cache name, and hands it to the first ServiceLoader-discovered CacheFactory
 * whose name matches the block's provider entry. Every call works on the caches map and the shared
 * factory loader; close closes only the factories.
 */
package io.toro.integrate.cache;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DefaultCacheManager implements CacheManager {

  private static final Logger logger = LoggerFactory.getLogger(DefaultCacheManager.class);
  /** Used to refer to the cache provider in the configuration file. */
  private static final String KEY_PROVIDER = "provider";

  private final ServiceLoader<CacheFactory> cacheFactories;
  private final Map<String, Cache> caches;
  private final File configurationFile;

  DefaultCacheManager(File configurationFile) {
    this(configurationFile, null);
  }

  /**
   * With a null classLoader, ServiceLoader falls back to the system class loader. Factories are
   * discovered lazily, when the loader is iterated.
   */
  DefaultCacheManager(File configurationFile, ClassLoader classLoader) {
    this.configurationFile = Preconditions.checkNotNull(configurationFile, "null configFile");
    this.caches = new ConcurrentHashMap<>(16);
    this.cacheFactories = ServiceLoader.load(CacheFactory.class, classLoader);
  }

  @Override
  public <K, V> Cache<K, V> getCache(String name) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(name), "name is empty");
    // A stored cache comes back without the file being checked, so a deleted or broken file only
    // affects names that have not been created yet.
    if (caches.containsKey(name)) {
      return caches.get(name);
    }
    if (!configurationFile.isFile()) {
      throw new CacheManagerException(
          "File '" + configurationFile + "' is not a valid file"
      );
    }
    // computeIfAbsent runs createCache at most once per name, even under concurrent calls. If
    // createCache throws, nothing is stored and the next call tries again.
    return caches.computeIfAbsent(name, this::createCache);
  }

  private Cache createCache(String name) {
    // The file is parsed again for every new cache, so edits reach only caches created afterwards.
    // Names follow Config path syntax, so a name like a.b looks up a nested block.
    Config config = ConfigFactory.parseFile(configurationFile);

    if (!config.hasPath(name)) {
      throw new CacheManagerException(
          "File '" + configurationFile.getName() + "' does not contain a "
              + "cache configuration for '" + name + "'"
      );
    }

    config = config.getConfig(name);

    if (!config.hasPath(KEY_PROVIDER)) {
      throw new CacheManagerException(
          "Cache config for '" + name + "' didn't contain an entry "
              + "for '" + KEY_PROVIDER + "'"
      );
    }

    String provider = config.getString(KEY_PROVIDER);

    // The first factory whose name equals the provider wins, in ServiceLoader iteration order.
    // The loader is not thread-safe, so caches of other names wait for its iteration.
    synchronized (cacheFactories) {
      for (CacheFactory next : cacheFactories) {
        if (next.name().equals(provider)) {
          return next.create(name, config);
        }
      }
    }

    throw new CacheManagerException(
        "Cache config for '" + name + "' didn't contain any of the available "
            + "cache factories: " + getCacheFactoryNames()
    );
  }

  @VisibleForTesting
  List<String> getCacheFactoryNames() {
    List<String> names = new ArrayList<>();
    synchronized (cacheFactories) {
      for (CacheFactory cacheFactory : cacheFactories) {
        names.add(cacheFactory.name());
      }
    }

    return Collections.unmodifiableList(names);
  }

  @Override
  public void close() {
    for (CacheFactory cacheFactory : cacheFactories) {
      try {
        cacheFactory.close();
      } catch (Exception ex) {
        logger.warn("Unable to fully close '{}', got exception: {}", cacheFactory, ex);
      }
    }
  }
}
