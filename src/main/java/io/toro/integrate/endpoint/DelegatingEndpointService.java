/*
 * Passes each EndpointService operation straight to a wrapped service and returns its result
 * unchanged: validation, saving, deletion, start and stop, counting, paging, lookup, log writing
 * and close. Subclasses can override single operations and keep the rest.
 */
package io.toro.integrate.endpoint;

import com.google.common.base.Preconditions;

import io.toro.common.data.Pageable;
import io.toro.integrate.core.endpoint.Endpoint;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Optional;

class DelegatingEndpointService implements EndpointService {

    /**
     * Package-visible rather than private, so code in this package, including subclasses, can
     * reach the wrapped service directly.
     */
    final EndpointService delegate;

    /**
     * A null delegate fails here with a NullPointerException instead of on first use.
     */
    DelegatingEndpointService(EndpointService delegate) {
        this.delegate = Preconditions.checkNotNull(delegate, "null delegate");
    }

    @Override
    public void validateEndpoint(Endpoint endpoint) {
        delegate.validateEndpoint(endpoint);
    }

    @Override
    public void saveEndpoint(Endpoint endpoint) {
        delegate.saveEndpoint(endpoint);
    }

    @Override
    public boolean deleteEndpoint(String id) {
        return delegate.deleteEndpoint(id);
    }

    @Override
    public void startEndpoint(String id) {
        delegate.startEndpoint(id);
    }

    @Override
    public void stopEndpoint(String id) {
        delegate.stopEndpoint(id);
    }

    @Override
    public int countStartedEndpoints() {
        return delegate.countStartedEndpoints();
    }

    @Override
    public Collection<Endpoint> getEndpoints(Pageable pageable) {
        return delegate.getEndpoints(pageable);
    }

    @Override
    public Optional<Endpoint> getEndpoint(String id) {
        return delegate.getEndpoint(id);
    }

    @Override
    public void writeLogs(String id, OutputStream sink) throws IOException {
        delegate.writeLogs(id, sink);
    }

    @Override
    public void close() throws Exception {
        delegate.close();
    }
}
