package io.toro.integrate.endpoint;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

/**
 * Resolves the EndpointService that serves the given package.
 */
public interface EndpointServiceProvider {
    EndpointService getEndpointService(ESBPackage esbPackage);
}
