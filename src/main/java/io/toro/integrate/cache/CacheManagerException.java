package io.toro.integrate.cache;

import io.toro.integrate.core.exception.ToroRuntimeException;

/**
 * Thrown when a cache cannot be had from the configuration.
 */
public class CacheManagerException extends ToroRuntimeException {

  public CacheManagerException(String message) {
    super(message);
  }
}
