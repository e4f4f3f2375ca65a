package io.toro.integrate.endpoint;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

/**
 * Resolves the EndpointService that serves the given package.
 */
public interface EndpointServiceProvider {
    EndpointService getEndpointService(ESBPackage esbPackage);

    /** Runs a Groovy service of the package ({@code a.b.Boot}) as its endpoints run theirs. */
    Object runService(ESBPackage esbPackage, String service);
}
