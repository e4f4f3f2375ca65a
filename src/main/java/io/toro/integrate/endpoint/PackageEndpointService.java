package io.toro.integrate.endpoint;

import io.toro.integrate.GroovyMethods;
import io.toro.integrate.core.esbpackage.model.ESBPackage;

/**
 * The endpoint service of a package, keeping the started flag of its stored endpoints in step.
 * An endpoint starts with the package on the thread, for factories that keep what they start by
 * package (jabber).
 */
final class PackageEndpointService extends DelegatingEndpointService {

    private final ESBPackage esbPackage;

    PackageEndpointService(EndpointService delegate, ESBPackage esbPackage) {
        super(delegate);
        this.esbPackage = esbPackage;
    }

    @Override
    public void startEndpoint(String name) {
        ESBPackage previous = GroovyMethods.getPackage();
        GroovyMethods.setPackage(esbPackage);
        try {
            super.startEndpoint(name);
        } finally {
            GroovyMethods.setPackage(previous);
        }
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
