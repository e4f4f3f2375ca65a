/*
 * Declares the lifecycle of one package's endpoints: validating, saving and deleting by name,
 * starting and stopping, counting started ones, listing paged or in full, lookup, and writing
 * logs. It extends AutoCloseable, so whoever holds the service can shut down everything it
 * started.
 */
package io.toro.integrate.endpoint;

import io.toro.common.data.Pageable;
import io.toro.integrate.core.endpoint.Endpoint;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Optional;

/**
 * Keeps, validates, starts and stops the endpoints of one package.
 */
public interface EndpointService extends AutoCloseable {

    void validateEndpoint(Endpoint endpoint);

    void saveEndpoint(Endpoint endpoint);

    boolean deleteEndpoint(String name);

    void startEndpoint(String name);

    void stopEndpoint(String name);

    int countStartedEndpoints();

    Collection<Endpoint> getEndpoints(Pageable pageable);

    /** Every endpoint of the package. */
    default Collection<Endpoint> getEndpoints() {
        // Asks for one page of size Integer.MAX_VALUE, so in practice the whole list comes back.
        return getEndpoints(Pageable.of(0, Integer.MAX_VALUE));
    }

    Optional<Endpoint> getEndpoint(String name);

    void writeLogs(String name, OutputStream sink) throws IOException;
}
