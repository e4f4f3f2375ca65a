package io.toro.integrate.endpoint;

import io.toro.integrate.core.endpoint.Endpoint;

import java.util.Collection;
import java.util.Optional;

/**
 * Where the endpoints of a package are stored, by name.
 */
interface EndpointRepository {

    void save(Endpoint endpoint);

    boolean deleteByName(String name);

    Optional<Endpoint> findByName(String name);

    Collection<Endpoint> findAll();
}
