package io.toro.integrate.database;

import io.toro.integrate.core.exception.ToroRuntimeException;

/**
 * Exception thrown by instances of {@link DataSource}.
 *
 */
public class DataSourceException extends ToroRuntimeException {

    /**
     * Fixed serial id: changing it stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = -8822643977881842653L;

    /**
     * Creates a data source exception.
     *
     * @param message message
     */
    DataSourceException(String message) {
        super(message);
    }

}
