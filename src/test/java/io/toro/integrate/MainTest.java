/*
 * Runs Main in a separate JVM with the test's class path and a temporary home passed as
 * toroesb.home. With a script argument, the program runs the script and exits with 0, or with 1
 * when the script fails. Without one it keeps running, and a scheduler endpoint in a prepared
 * package shows that packages and their endpoints have started.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class MainTest {

    /**
     * Builds a fresh home with conf and packages folders, a main properties file defining
     * greeting=hello, and an empty override file.
     */
    static Path home() throws Exception {
        Path home = Files.createTempDirectory("start");
        Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("packages"));
        Files.write(home.resolve("conf/toro-integrate.properties"), "greeting=hello\n".getBytes());
        Files.createFile(home.resolve("conf/override.properties"));
        return home;
    }

    static int start(Path home, String script, StringBuilder output) throws Exception {
        Path file = Files.createTempFile("script", ".groovy");
        Files.write(file, script.getBytes());
        // Output and errors share one stream, which is read to the end before waitFor so that a
        // full pipe cannot stall the child while the parent waits.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dtoroesb.home=" + home, "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), file.toString()).redirectErrorStream(true).start();
        output.append(new String(process.getInputStream().readAllBytes()));
        return process.waitFor();
    }

    @Test
    void startRunsScriptsAndFailsOnABrokenOne() throws Exception {
        Path home = home();
        StringBuilder output = new StringBuilder();
        assertEquals(0, start(home, "import io.toro.integrate.core.util.PropertiesManager\n"
                + "'scripts'.info(PropertiesManager.getProperty('greeting'))\n"
                + "def pm = io.toro.integrate.context.ApplicationContextHolder.context().get()"
                + ".getBean(io.toro.integrate.core.esbpackage.manager.PackageManager)\n"
                + "pm.addPackage('started', 'started', '1.0'); pm.startPackage('started')\n"
                + "println 'status ' + pm.getPackage('started').status", output), output.toString());
        // 'scripts'.info logs under the name scripts, and greeting is read from the home's
        // properties file.
        assertTrue(output.toString().contains("INFO scripts - hello"), output.toString());
        assertTrue(output.toString().contains("status STARTED"), output.toString());
        // Adding the package writes its package.xml under the home's packages folder.
        assertTrue(new File(home.toFile(), "packages/started/conf/package.xml").exists());

        StringBuilder failed = new StringBuilder();
        // A failed assert ends the run with exit code 1, and the output contains "failed:
        // Assertion failed".
        assertEquals(1, start(home, "assert 'tick' == 'tock'", failed));
        assertTrue(failed.toString().contains("failed: Assertion failed"), failed.toString());
    }

    @Test
    void withoutScriptsTheStartKeepsPackagesAndEndpointsRunning() throws Exception {
        Path home = home();
        Path code = Files.createDirectories(home.resolve("packages/ticking/code"));
        // Each run of Tick appends "tick" to ticks.txt in the package home, next to the code
        // folder.
        Files.write(code.resolve("Tick.groovy"), "new File(io.toro.integrate.GroovyMethods.getPackage().getHome(), 'ticks.txt') << 'tick'".getBytes());
        // The scheduler endpoint runs Tick every 100 ms once the package has started.
        Files.write(Files.createDirectories(home.resolve("packages/ticking/conf")).resolve("package.xml"), ("<esb-package id=\"ticking\" context-path=\"/ticking\"><endpoints><endpoint name=\"tick\" type=\"scheduler\" enabled=\"true\">"
                + "<properties><service>Tick</service><interval>100</interval></properties></endpoint></endpoints></esb-package>").getBytes());
        // Output is discarded because nothing reads it, so a filled pipe cannot block the child.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dtoroesb.home=" + home, "-cp", System.getProperty("java.class.path"),
                Main.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Path ticks = code.resolveSibling("ticks.txt");
        try {
            // as long as the start takes: two ticks, or the program ended
            EndpointsTest.waitFor(() -> !process.isAlive() || Files.exists(ticks) && Files.readString(ticks).startsWith("ticktick"));
            // The process must still be alive after the ticks, showing that a start without
            // scripts does not exit.
            assertTrue(process.isAlive());
        } finally {
            // Destroying the child in finally stops it even when an assertion fails.
            process.destroy();
        }
    }
}
