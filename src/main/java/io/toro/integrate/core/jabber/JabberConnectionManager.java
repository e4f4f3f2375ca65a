package io.toro.integrate.core.jabber;

import io.toro.integrate.core.esbpackage.model.Endpoint;
import io.toro.integrate.core.jabber.model.JabberConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connections of the started jabber endpoints, by package and endpoint name.
 */
public class JabberConnectionManager {

    private final Map<String, JabberConnection> connections = new ConcurrentHashMap<>();

    /**
     * @return the connection of the started jabber endpoint, or null if it has none
     */
    public JabberConnection getConnection(Endpoint endpoint) {
        if (endpoint == null || endpoint.getPackage() == null) {
            return null;
        }
        return connections.get(key(endpoint.getPackage().getName(), endpoint.getName()));
    }

    /**
     * Registers the connection of an endpoint unless the endpoint already has one.
     * @return whether it was registered
     */
    boolean register(String packageName, String endpointName, JabberConnection connection) {
        return connections.putIfAbsent(key(packageName, endpointName), connection) == null;
    }

    /** Unregisters the connection if it is the one registered for the endpoint. */
    void unregister(String packageName, String endpointName, JabberConnection connection) {
        connections.remove(key(packageName, endpointName), connection);
    }

    private static String key(String packageName, String endpointName) {
        return packageName + '/' + endpointName;
    }
}
