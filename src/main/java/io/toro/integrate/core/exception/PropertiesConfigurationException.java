package io.toro.integrate.core.exception;

/**
 * Thrown when the program's properties can't be read or written.
 */
public class PropertiesConfigurationException extends ToroRuntimeException {

    public PropertiesConfigurationException(String message) {
        super(message);
    }

    public PropertiesConfigurationException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
