/*
 * Makes each fire of a package's trigger run with that package set as the current package of the
 * thread, and logs failed fires with the endpoint and package names.
 */
package io.toro.integrate.endpoint;

import io.toro.integrate.GroovyMethods;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.esbpackage.model.ESBPackage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Puts the endpoint's package on the thread for the length of each fire.
 */
final class PackageTriggerInterceptor implements TriggerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(PackageTriggerInterceptor.class);

    private final ESBPackage esbPackage;

    PackageTriggerInterceptor(ESBPackage esbPackage) {
        this.esbPackage = esbPackage;
    }

    @Override
    public boolean preFire(Context context, Endpoint endpoint) {
        GroovyMethods.setPackage(esbPackage);
        // Always returns true, so this interceptor never skips a fire.
        return true;
    }

    @Override
    public void postFireSuccess(Context context, Endpoint endpoint, Object result) {
    }

    @Override
    public void postFireFailed(Context context, Endpoint endpoint, Throwable throwable) {
        // Only logs; whether the failure is also rethrown is up to the caller of the interceptor.
        logger.warn("Endpoint '{}' of package {} failed", endpoint.name(), esbPackage.getName(), throwable);
    }

    @Override
    public void afterCompletion(Context context, Endpoint endpoint) {
        // Pairs with preFire by clearing the package set there.
        GroovyMethods.removePackage();
    }
}
