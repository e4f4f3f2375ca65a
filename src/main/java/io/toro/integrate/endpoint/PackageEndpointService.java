package io.toro.integrate.endpoint;

import io.toro.integrate.core.esbpackage.model.ESBPackage;

/**
 * The endpoint service of a package, keeping the started flag of its stored endpoints in step.
 */
final class PackageEndpointService extends DelegatingEndpointService {

    private final ESBPackage esbPackage;

    PackageEndpointService(EndpointService delegate, ESBPackage esbPackage) {
        super(delegate);
        this.esbPackage = esbPackage;
    }

    @Override
    public void startEndpoint(String name) {
        super.startEndpoint(name);
        esbPackage.getEndpoint(name).setStarted(true);
    }

    @Override
    public void stopEndpoint(String name) {
        super.stopEndpoint(name);
        esbPackage.getEndpoint(name).setStarted(false);
    }

    @Override
    public void close() throws Exception {
        super.close();
        esbPackage.getEndpoints().forEach(endpoint -> endpoint.setStarted(false));
    }
}
