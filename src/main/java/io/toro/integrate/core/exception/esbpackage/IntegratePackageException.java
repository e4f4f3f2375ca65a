package io.toro.integrate.core.exception.esbpackage;

import io.toro.integrate.core.exception.ToroException;

/**
 * Thrown when a package can't be managed as asked.
 */
public class IntegratePackageException extends ToroException {

    public IntegratePackageException(String message) {
        super(message);
    }

    public IntegratePackageException(String message, Throwable cause) {
        super(message, cause);
    }
}
