/*
 * Checked exception offering a message, a cause, or both.
 */
package io.toro.integrate.core.exception;

/**
 * The checked exception of the program's services.
 */
public class ToroException extends Exception {

    public ToroException(String message) {
        super(message);
    }

    /**
     * As with Throwable, the message becomes the cause's toString, or null when there is no cause.
     */
    public ToroException(Throwable cause) {
        super(cause);
    }

    public ToroException(String message, Throwable cause) {
        super(message, cause);
    }
}
