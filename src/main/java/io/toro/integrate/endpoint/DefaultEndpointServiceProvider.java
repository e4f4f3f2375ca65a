/*
 * Hands out one endpoint service per package and owns their shutdown. The first request for a
 * package builds a chain: a repository over the package's stored endpoints, a Groovy trigger
 * service whose fires run with the package on the thread, and the shared trigger factories. That
 * chain is then wrapped so the stored started flags follow start and stop. Later requests for the
 * same package get the cached instance. Closing closes every cached service, empties the cache,
 * and then closes each factory, logging a factory's failure instead of rethrowing it.
 */
package io.toro.integrate.endpoint;

import io.toro.integrate.core.endpoint.EndpointImpl;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives each package its own endpoint service, over its package.xml, running its Groovy services
 * through the given trigger factories; closes them all when closed.
 */
public class DefaultEndpointServiceProvider implements EndpointServiceProvider, AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(DefaultEndpointServiceProvider.class);

    private final PackageManager packageManager;
    private final List<DeferredTriggerFactory<?, ?>> triggerFactories;
    /**
     * Cache of built services keyed by package; it is concurrent because services may be requested
     * from several threads.
     */
    private final Map<ESBPackage, EndpointService> services = new ConcurrentHashMap<>();

    public DefaultEndpointServiceProvider(PackageManager packageManager, List<DeferredTriggerFactory<?, ?>> triggerFactories) {
        this.packageManager = packageManager;
        // The list is copied, so later changes to the caller's list do not change which factories
        // are used.
        this.triggerFactories = new ArrayList<>(triggerFactories);
    }

    @Override
    public EndpointService getEndpointService(ESBPackage esbPackage) {
        if (esbPackage == null) {
            throw new IllegalArgumentException("null package");
        }
        // computeIfAbsent on a ConcurrentHashMap runs the builder at most once per key, so
        // concurrent first calls for one package share a single service.
        return services.computeIfAbsent(esbPackage, key -> new PackageEndpointService(
                new DefaultEndpointService(
                        new PackageEndpointRepository(esbPackage, packageManager),
                        triggerService(esbPackage),
                        triggerFactories),
                esbPackage));
    }

    // Runs the package's Groovy services with the package on the thread.
    private static TriggerService<Object> triggerService(ESBPackage esbPackage) {
        // Each call builds a new wrapper; the interceptor is what sets the package on the thread
        // during a fire.
        return new InterceptableTriggerService<>(new GroovyScriptTriggerService(esbPackage),
                new TriggerInterceptor[] { new PackageTriggerInterceptor(esbPackage) });
    }

    @Override
    public Object runService(ESBPackage esbPackage, String service) {
        // Builds a throwaway endpoint named after the service, with no type or status, enabled,
        // and only the service property, so resolve finds the script by that name. It fires once
        // with an empty MapContext, and any exception reaches the caller.
        return triggerService(esbPackage).resolve(new EndpointImpl(service, null, null, true,
                Collections.singletonMap(GroovyScriptTriggerService.SERVICE, service))).fire(new MapContext());
    }

    @Override
    public void close() throws Exception {
        for (AutoCloseable closeable : services.values()) {
            closeable.close();
        }
        services.clear();
        // Factories are closed only after the services are closed, and one failing factory does
        // not stop the rest from closing.
        for (AutoCloseable closeable : triggerFactories) {
            try {
                closeable.close();
            } catch (Exception e) {
                logger.warn("Unable to close trigger factory {}", closeable, e);
            }
        }
    }
}
