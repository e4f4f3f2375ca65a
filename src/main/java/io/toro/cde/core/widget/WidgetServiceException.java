/*
 * Unchecked exception with only a message, thrown by widget service operations such as saving.
 */
package io.toro.cde.core.widget;

public class WidgetServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WidgetServiceException(String message) {
        super(message);
    }
}
