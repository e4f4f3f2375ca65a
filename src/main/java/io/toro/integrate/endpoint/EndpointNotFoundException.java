package io.toro.integrate.endpoint;

/**
 * Thrown when a package has no endpoint of the name asked for.
 */
public class EndpointNotFoundException extends RuntimeException {

    public EndpointNotFoundException(String message) {
        super(message);
    }
}
