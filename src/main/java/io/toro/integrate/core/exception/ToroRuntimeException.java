package io.toro.integrate.core.exception;

/**
 * The unchecked exception of the program's services.
 */
public class ToroRuntimeException extends RuntimeException {

    public ToroRuntimeException(String message) {
        super(message);
    }

    public ToroRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
