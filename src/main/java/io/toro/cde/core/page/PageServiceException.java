/*
 * Unchecked exception carrying only a message, for failures in page operations.
 */
package io.toro.cde.core.page;

public class PageServiceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PageServiceException(String message) {
        super(message);
    }
}
