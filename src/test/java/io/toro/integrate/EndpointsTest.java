/*
 * Drives IntegrateMethods through whole package and endpoint life cycles in the context set up by
 * TestHome.context(): packages are added, linked by dependency, started, stopped, compiled,
 * deleted and imported from zip data, and a scheduler endpoint runs a Groovy service that appends
 * a line to ticks.txt in the package home on each run. Tests poll that file with waitFor and,
 * after a stop, use assertNoRunAfterStop to check that no new run starts. One test works
 * SchedulerTriggerFactory directly with latches, and the Groovy test runs scripts whose
 * GroovyMethods calls act on the package bound to the current thread. Each test uses package names
 * of its own because all share one context.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import groovy.lang.GroovyShell;

import io.toro.gloop.object.property.GloopModel;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.endpoint.EndpointImpl;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.exception.esbpackage.PackageNotFoundException;
import io.toro.integrate.core.util.PropertiesManager;
import io.toro.integrate.endpoint.SchedulerTriggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EndpointsTest {

    @BeforeAll
    static void start() throws Exception {
        TestHome.context();
    }

    /**
     * Returns the ESBPackage inside the "integratePackage" output; tests keep this instance and
     * read its flags after calls made by name, so those calls must act on this same object.
     */
    private static ESBPackage add(String name) throws Exception {
        return (ESBPackage) ((GloopModel) IntegrateMethods.addPackage(name, name, "1.0").get("integratePackage")).getValue();
    }

    /**
     * Package names in the order of the "integratePackages" list, each element a model wrapping an
     * ESBPackage.
     */
    private static List<String> names(GloopModel output) {
        return ((List<?>) ((GloopModel) output.get("integratePackages")).getValue()).stream()
                .map(m -> ((ESBPackage) ((GloopModel) m).getValue()).getName()).collect(Collectors.toList());
    }

    /**
     * A scheduler endpoint that runs service ticks.Tick at the given interval; the value is a
     * plain map whose "properties" entry holds the service and interval as strings.
     */
    private static GloopModel endpoint(String name, String interval) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("name", name);
        value.put("type", "scheduler");
        value.put("enabled", true);
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("service", "ticks.Tick");
        properties.put("interval", interval);
        value.put("properties", properties);
        GloopModel model = new GloopModel("endpoint");
        model.setValue(value);
        return model;
    }

    /**
     * Lets a condition throw checked exceptions such as the IOException of Files.readAllLines.
     */
    interface Condition {
        boolean met() throws Exception;
    }

    /** Waits for the condition, however busy the machine: the ceiling is reached only when it fails. */
    static void waitFor(Condition condition) throws Exception {
        // Checks every 50 ms for up to two minutes, stopping as soon as the condition holds.
        for (long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(2); !condition.met() && System.nanoTime() < end; ) {
            Thread.sleep(50);
        }
        // Checked once more so that running out of time fails here, while a condition met right at
        // the deadline still passes.
        assertTrue(condition.met());
    }

    /** A run already under way when the endpoint stopped may still write its line; no run starts after. */
    private static void assertNoRunAfterStop(File ticks) throws Exception {
        // Lines written by the time the stop call returned.
        int stopped = Files.readAllLines(ticks.toPath()).size();
        // The pause leaves room for further runs to show up; only one extra line is allowed.
        Thread.sleep(200);
        assertTrue(Files.readAllLines(ticks.toPath()).size() <= stopped + 1);
    }

    /**
     * A new shell each time, so script variables never carry over; the package that GroovyMethods
     * binds to the thread does carry over, which is why the Groovy test removes it in finally.
     */
    private static Object groovy(String script) {
        return new GroovyShell().evaluate(script);
    }

    @Test
    void packageJobs() throws Exception {
        // The dependency is set on the held child instance and then saved, which also records it
        // in child's package XML.
        ESBPackage parent = add("parent");
        ESBPackage child = add("child");
        child.setDependsOnPackages(new LinkedList<>(Arrays.asList("parent")));
        GloopModel model = new GloopModel("integratePackage");
        model.setValue(child);
        IntegrateMethods.savePackage(model);
        // containsAll because other tests may leave packages in the shared context.
        assertTrue(names(IntegrateMethods.getPackages()).containsAll(Arrays.asList("parent", "child")));
        // The named lookup gives a package equal to the one add returned.
        assertEquals(parent, ((GloopModel) IntegrateMethods.getPackage("parent").get("integratePackage")).getValue());
        assertEquals(Arrays.asList("child"), names(IntegrateMethods.getChildPackages("parent")));
        assertEquals(Arrays.asList("parent"), names(IntegrateMethods.getParentPackages("child")));
        assertTrue(IntegrateMethods.getPackageXml("child").contains("<package-name>parent</package-name>"));

        IntegrateMethods.startPackage("parent");
        assertTrue(parent.isStarted());
        IntegrateMethods.stopPackage("parent");
        assertTrue(parent.isStopped());
        IntegrateMethods.disablePackage("parent");
        assertFalse(parent.isEnabled());
        // The true flag also starts the package, as the following check shows.
        IntegrateMethods.enablePackage("parent", true);
        assertTrue(parent.isEnabled() && parent.isStarted());

        Files.write(parent.getCodeHome().resolve("Fine.groovy"), "1 + 1".getBytes());
        // A package whose only script compiles.
        IntegrateMethods.compilePackage("parent");
        Files.write(parent.getCodeHome().resolve("Broken.groovy"), "def x = {".getBytes());
        // With a broken script the compile throws, and its message names only the failing file.
        Exception broken = assertThrows(Exception.class, () -> IntegrateMethods.compilePackage("parent"));
        assertTrue(broken.getMessage().contains("Broken") && !broken.getMessage().contains("Fine"));
        // A class that only parent defines, in package shared, is imported from a child script;
        // compiling child succeeds even with parent's Broken.groovy still in place.
        Files.write(Files.createDirectories(parent.getCodeHome().resolve("shared")).resolve("Greeter.groovy"), "package shared\nclass Greeter {}".getBytes());
        Files.write(child.getCodeHome().resolve("Cross.groovy"), "import shared.Greeter\nnew Greeter()".getBytes());
        IntegrateMethods.compilePackage("child");

        IntegrateMethods.deletePackage("child");
        // Deleting removes the package home from disk; the lookup afterwards gives a model with a
        // null value rather than throwing.
        assertFalse(new File(child.getHome()).exists());
        assertEquals(null, ((GloopModel) IntegrateMethods.getPackage("child").get("integratePackage")).getValue());

        // A zip holding two packages, each only a conf/package.xml naming its id and context path.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : Arrays.asList("zipped1", "zipped2")) {
                out.putNextEntry(new ZipEntry(name + "/conf/package.xml"));
                out.write(("<esb-package id=\"" + name + "\" context-path=\"/" + name + "\"/>").getBytes());
            }
        }
        // Names come back in zip order, and with the flag true the imported packages are started.
        assertEquals(Arrays.asList("zipped1", "zipped2"), names(IntegrateMethods.importPackage(new ByteArrayInputStream(zip.toByteArray()), true)));
        assertTrue(((ESBPackage) ((GloopModel) IntegrateMethods.getPackage("zipped2").get("integratePackage")).getValue()).isStarted());
        // The same bytes as a file; zipped1 is deleted first while zipped2 still exists, and both
        // names are returned.
        Path file = Files.createTempFile("packages", ".zip");
        Files.write(file, zip.toByteArray());
        IntegrateMethods.deletePackage("zipped1");
        assertEquals(Arrays.asList("zipped1", "zipped2"), names(IntegrateMethods.importPackage(file.toFile(), false)));
    }

    @Test
    void schedulerEndpointRunsItsServiceUntilStopped() throws Exception {
        ESBPackage esbPackage = add("scheduled");
        // The service script reads this property through getPackageProperty, so each line should
        // read "tick".
        esbPackage.setProperty("word", "tick");
        Path script = esbPackage.getCodeHome().resolve("ticks/Tick.groovy");
        Files.createDirectories(script.getParent());
        // The script calls getPackage() during the run to find the package home, so the service
        // runs with its package bound.
        Files.write(script, "new File(io.toro.integrate.GroovyMethods.getPackage().getHome(), 'ticks.txt') << 'word'.getPackageProperty() + '\\n'".getBytes());
        File ticks = new File(esbPackage.getHome(), "ticks.txt");

        // An interval of 0 is rejected with IllegalArgumentException, a non-numeric one with
        // NumberFormatException.
        assertThrows(IllegalArgumentException.class, () -> IntegrateMethods.validateEndpoint("scheduled", endpoint("bad", "0")));
        assertThrows(NumberFormatException.class, () -> IntegrateMethods.validateEndpoint("scheduled", endpoint("bad", "soon")));
        IntegrateMethods.validateEndpoint("scheduled", endpoint("every50", "50"));
        // Saving writes the endpoint into the package XML.
        IntegrateMethods.saveEndpoint("scheduled", endpoint("every50", "50"));
        assertTrue(IntegrateMethods.getPackageXml("scheduled").contains("<interval>50</interval>"));

        IntegrateMethods.startEndpoint("scheduled", "every50");
        assertTrue(esbPackage.getEndpoint("every50").isStarted());
        // A started endpoint cannot be deleted.
        assertThrows(IllegalStateException.class, () -> IntegrateMethods.deleteEndpoint("scheduled", "every50"));
        // Two lines prove the service ran at least twice.
        waitFor(() -> ticks.exists() && Files.readAllLines(ticks.toPath()).size() >= 2);
        IntegrateMethods.stopEndpoint("scheduled", "every50");
        List<String> lines = Files.readAllLines(ticks.toPath());
        assertTrue(lines.size() >= 2, lines.toString());
        assertEquals("tick", lines.get(0));
        assertNoRunAfterStop(ticks);
        assertFalse(esbPackage.getEndpoint("every50").isStarted());

        // Disabling and enabling are checked on the stopped endpoint; an unknown name throws.
        IntegrateMethods.disableEndpoint("scheduled", "every50");
        assertFalse(esbPackage.getEndpoint("every50").isEnabled());
        IntegrateMethods.enableEndpoint("scheduled", "every50");
        assertTrue(esbPackage.getEndpoint("every50").isEnabled());
        assertThrows(ToroRuntimeException.class, () -> IntegrateMethods.enableEndpoint("scheduled", "none"));

        // With the file gone, starting the package must start the enabled endpoint again for the
        // file to reappear.
        ticks.delete();
        IntegrateMethods.startPackage("scheduled");
        waitFor(ticks::exists);
        // A copy built from the running package is saved in its place before the stop.
        GloopModel copy = new GloopModel("integratePackage");
        copy.setValue(new ESBPackage(esbPackage));
        IntegrateMethods.savePackage(copy);
        // Stopping the package stops its endpoint as well.
        IntegrateMethods.stopPackage("scheduled");
        assertNoRunAfterStop(ticks);
        IntegrateMethods.deleteEndpoint("scheduled", "every50");
        // deleteEndpoint succeeds once stopped, and the endpoint is gone from the copy given to
        // savePackage, so the deletion acts on the instance that save left in place.
        assertEquals(null, ((ESBPackage) copy.getValue()).getEndpoint("every50"));
    }

    @Test
    void gracefulCloseLetsTheRunningTriggerFinish() throws Exception {
        SchedulerTriggerFactory factory = new SchedulerTriggerFactory();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean interrupted = new AtomicBoolean();
        // One endpoint with an interval of 60000, whose service signals that it has started and
        // then blocks until release.
        factory.create(new EndpointImpl("slow", Endpoint.Type.SCHEDULER, null, true, Map.of("interval", "60000")), context -> {
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                interrupted.set(true);
            } finally {
                done.countDown();
            }
            return null;
        });
        // Waits until the first run is under way.
        assertTrue(running.await(2, TimeUnit.MINUTES));
        // close returns while the run is still blocked, since release is counted down only
        // afterwards; were close to wait for the run, the test would hang here.
        factory.close();
        release.countDown();
        assertTrue(done.await(2, TimeUnit.MINUTES));
        // The run finished normally: close did not interrupt it.
        assertFalse(interrupted.get());
    }

    @Test
    void startupAndShutdownServicesRunWithThePackage() throws Exception {
        ESBPackage esbPackage = add("booted");
        Files.write(esbPackage.getCodeHome().resolve("Log.groovy"), "new File(io.toro.integrate.GroovyMethods.getPackage().getHome(), 'ran.txt') << 'ran '".getBytes());
        Files.write(esbPackage.getCodeHome().resolve("Fails.groovy"), "assert false".getBytes());
        // Fails comes first and throws an AssertionError; Log after it still runs.
        esbPackage.setStartupServices(new LinkedList<>(Arrays.asList("Fails", "Log")));
        esbPackage.setShutdownServices(new LinkedList<>(Arrays.asList("Log")));
        Path ran = Path.of(esbPackage.getHome(), "ran.txt");
        IntegrateMethods.startPackage("booted");
        // The package counts as started with an error and keeps the AssertionError from Fails.
        assertTrue(esbPackage.isStartedWithError() && esbPackage.getStartupError() instanceof AssertionError);
        assertEquals("ran ", new String(Files.readAllBytes(ran)));
        IntegrateMethods.stopPackage("booted");
        // Stopping runs Log again as a shutdown service, appending a second "ran ".
        assertEquals("ran ran ", new String(Files.readAllBytes(ran)));
    }

    @Test
    void groovyMethodsWorkOnThePackageOfTheThread() throws Exception {
        add("scripted");
        // An Integrate-wide property that scripted does not define, used below to show
        // getPackagePropertyArray falling back to it.
        PropertiesManager.putProperty("shared.list", "x,y");
        try {
            // Binding an unknown package name fails.
            assertThrows(PackageNotFoundException.class, () -> groovy("'nowhere'.setPackage()"));
            // With no package bound to the thread, withPackage and savePackageProperty fail.
            assertThrows(ToroRuntimeException.class, () -> groovy("io.toro.integrate.GroovyMethods.removePackage(); this.withPackage { it }"));
            assertThrows(Exception.class, () -> groovy("io.toro.integrate.GroovyMethods.removePackage(); 'k'.savePackageProperty('v')"));
            // Binds scripted to the test thread; each entry of found lines up with the expected
            // list below, and the named withPackage returns something the script joins, so seen is
            // read only after its closure has run.
            Object result = groovy("'scripted'.setPackage()\n"
                    + "'colour'.savePackageProperty('red'); 'colour'.savePackagePropertyComment('the colour')\n"
                    + "def saved = 'list'.savePackageProperty('a,b')\n"
                    + "def found = [saved, 'colour'.getPackageProperty(), 'colour'.getPackagePropertyComment(), "
                    + "'list'.getPackagePropertyArray(), 'shared.list'.getPackagePropertyArray(), "
                    + "'missing'.getPackageProperty('dflt'), 'marshaller.pretty.print'.getIntegrateProperty(), "
                    + "'colour'.removePackageProperty(), 'colour'.getPackageProperty(), "
                    + "this.withPackage { it.name }, this.withPackageEndpoints { it.size() }]\n"
                    + "def seen = null\n"
                    + "'scripted'.withPackage { seen = io.toro.integrate.GroovyMethods.getPackage().name }.join()\n"
                    + "found + [seen]");
            // savePackageProperty returns the saved value, the array getter splits on commas, a
            // missing key takes the given default, removePackageProperty returns the removed
            // value, and the package has no endpoints.
            assertEquals(Arrays.asList("a,b", "red", "the colour", Arrays.asList("a", "b"), Arrays.asList("x", "y"), "dflt", "true",
                    "red", null, "scripted", 0, "scripted"), normalise((List<?>) result));
        } finally {
            // The binding stays on the thread after the script, so it is cleared here along with
            // the shared property.
            GroovyMethods.removePackage();
            PropertiesManager.deleteProperty("shared.list");
        }
    }

    private static List<Object> normalise(List<?> values) {
        // String arrays become lists, since assertEquals compares arrays nested in a list by
        // equals, that is by identity.
        return values.stream().map(v -> v instanceof String[] ? Arrays.asList((String[]) v) : v).collect(Collectors.toList());
    }
}
