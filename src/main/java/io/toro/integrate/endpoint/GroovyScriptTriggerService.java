/*
 * Turns a service name into a trigger that runs one Groovy script of the package. Resolution looks
 * the name up in the package's groovy service-file map and fails at once, not at fire time, when
 * the name is null or unknown. Each fire then evaluates the script with the fire's context as the
 * script's variables.
 */
package io.toro.integrate.endpoint;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.esbpackage.model.ESBPackage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Resolves an endpoint's {@code service} property to a Groovy script of the package's code
 * folder ({@code a.b.Hello} for {@code code/a/b/Hello.groovy}), run with the fire's context as its
 * binding under the package's class loader.
 */
final class GroovyScriptTriggerService implements TriggerService<Object> {

    static final String SERVICE = "service";

    private final ESBPackage esbPackage;

    GroovyScriptTriggerService(ESBPackage esbPackage) {
        this.esbPackage = esbPackage;
    }

    @Override
    public Trigger<Object> resolve(Endpoint endpoint) {
        return resolve(endpoint.properties().get(SERVICE), endpoint.type());
    }

    @Override
    public Trigger<Object> resolve(String triggerId, Endpoint.Type endpointType) {
        // The null check comes before the lookup, so a missing service property gives the same
        // error as an unknown name. The endpoint type plays no part here.
        File script = triggerId == null ? null : esbPackage.getServiceFileMap("groovy").get(triggerId);
        if (script == null) {
            throw new IllegalArgumentException("No Groovy service '" + triggerId + "' in package " + esbPackage.getName());
        }
        return context -> {
            try {
                // A new shell is built for every fire, so script variables are not shared between
                // fires. The package's class loader lets scripts see the package's classes.
                return new GroovyShell(esbPackage.getClassLoader(), new Binding(context.asMap())).evaluate(script);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    @Override
    public Collection<Endpoint.Type> resolveCompatibleTypes(String triggerId) {
        // A known script is compatible with every endpoint type; an unknown name gets an empty
        // list.
        return esbPackage.getServiceFileMap("groovy").containsKey(triggerId)
                ? Arrays.asList(Endpoint.Type.values())
                : Collections.emptyList();
    }
}
