/*
 * Keeps a package's endpoints in its package model and persists the whole package through the
 * manager after every change. The model's stored endpoint objects are converted to and from the
 * core Endpoint view. Reads only look at the in-memory package and never reload it.
 */
package io.toro.integrate.endpoint;

import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.endpoint.EndpointImpl;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.exception.esbpackage.IntegratePackageException;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The endpoints of a package, stored in its package.xml.
 */
final class PackageEndpointRepository implements EndpointRepository {

    private final ESBPackage esbPackage;
    private final PackageManager packageManager;

    PackageEndpointRepository(ESBPackage esbPackage, PackageManager packageManager) {
        this.esbPackage = esbPackage;
        this.packageManager = packageManager;
    }

    @Override
    public void save(Endpoint endpoint) {
        // Acts as an upsert: an endpoint found by name is updated in place, and otherwise a new
        // one is added under that name.
        io.toro.integrate.core.esbpackage.model.Endpoint stored = esbPackage.getEndpoint(endpoint.name());
        if (stored == null) {
            stored = new io.toro.integrate.core.esbpackage.model.Endpoint();
            stored.setName(endpoint.name());
            esbPackage.addEndpoint(stored);
        }
        stored.setType(endpoint.type().getKey());
        stored.setEnabled(endpoint.enabled());
        // Clearing before putAll replaces the properties, so keys dropped from the new endpoint do
        // not linger. The started flag is left untouched by save.
        stored.getProperties().clear();
        stored.getProperties().putAll(endpoint.properties());
        // Every save writes the whole package, including changes made by others to the same
        // in-memory package.
        write();
    }

    @Override
    public boolean deleteByName(String name) {
        if (esbPackage.getEndpoint(name) == null) {
            return false;
        }
        esbPackage.deleteEndpoint(name);
        write();
        // Reports whether the endpoint is really gone after the delete and write, not just whether
        // it existed.
        return esbPackage.getEndpoint(name) == null;
    }

    @Override
    public Optional<Endpoint> findByName(String name) {
        return Optional.ofNullable(esbPackage.getEndpoint(name)).map(PackageEndpointRepository::toEndpoint);
    }

    @Override
    public Collection<Endpoint> findAll() {
        return esbPackage.getEndpoints().stream()
                .map(PackageEndpointRepository::toEndpoint)
                .collect(Collectors.toList());
    }

    /**
     * Turns the manager's checked failure into an unchecked one, so save and delete can keep the
     * interface's signatures.
     */
    private void write() {
        try {
            packageManager.savePackage(esbPackage);
        } catch (IntegratePackageException e) {
            throw new ToroRuntimeException(e.getMessage(), e);
        }
    }

    private static Endpoint toEndpoint(io.toro.integrate.core.esbpackage.model.Endpoint stored) {
        // The stored started flag decides the status: true gives STARTED, and anything else gives
        // STOPPED.
        return new EndpointImpl(stored.getName(), Endpoint.Type.of(stored.getType()),
                stored.isStarted() ? Endpoint.Status.STARTED : Endpoint.Status.STOPPED,
                stored.isEnabled(), stored.getProperties());
    }
}
