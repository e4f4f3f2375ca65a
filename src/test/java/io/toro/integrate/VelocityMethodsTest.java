/*
 * Tests template parsing through VelocityMethods. From Groovy, strings and maps gain parse, which
 * takes either a map or a closure that yields the template or the variables. From Java, parse
 * takes a gloop execution context and an optional model. The Spring beans are built once before
 * all tests because templates can reach $esb.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import groovy.lang.GroovyShell;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** VelocityMethods with the beans of MainConfiguration, called from Groovy and with a gloop context. */
class VelocityMethodsTest {

    @BeforeAll
    static void beans() throws Exception {
        TestHome.context();
    }

    /**
     * Each script runs in a new GroovyShell with no bindings, so every value a template sees comes
     * from the parse arguments or from esb.
     */
    static Object groovy(String script) {
        return new GroovyShell().evaluate(script);
    }

    @Test
    void parseWithMapsAndClosures() {
        assertEquals("Hello world", groovy("'Hello world'.parse()"));
        assertEquals("Hello you", groovy("'Hello $name'.parse([name: 'you'])"));
        // With a map receiver, the closure returns the template and the map supplies n and m.
        assertEquals("n=1 m=2", groovy("[n: 1, m: 2].parse { 'n=$n m=$m' }"));
        // With a string receiver, the closure returns the variables instead.
        assertEquals("n=3", groovy("'n=$n'.parse { [n: 3] }"));
    }

    @Test
    void esbReachesGroovyMethods() {
        // $esb is available with no map and with an empty one, and an unknown key yields the given
        // default.
        assertEquals("fallback", groovy("'$esb.getIntegrateProperty(\"no.such.key\", \"fallback\")'.parse()"));
        assertEquals("fallback", groovy("'$esb.getIntegrateProperty(\"no.such.key\", \"fallback\")'.parse { [:] }"));
    }

    @Test
    void parseWithGloopContext() {
        GloopExecutionContext context = new GloopExecutionContext();
        context.getCurrentVariableContext().setProperty("who", "gloop");
        // Variables are read from the context's current variable context.
        assertEquals("Hi gloop", VelocityMethods.parse("Hi $who", context));
        GloopModel model = new GloopModel("context", true);
        model.setProperty("who", "model");
        assertEquals("Hi model fallback",
                VelocityMethods.parse("Hi $who $esb.getIntegrateProperty('no.such.key', 'fallback')", model, context));
        // The template can see esb, but esb is not written into the caller's model.
        assertEquals(null, model.get("esb"));
    }
}
