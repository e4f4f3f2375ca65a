/*
 * Runs core services against the shared TestHome and its Spring context. The tests cover property
 * overrides, package properties and service files, starting a package with Groovy code and a
 * Spring XML context, a Groovy extension module, and package XML and JSON serialisation. They also
 * cover multipart transfer, bean lookup through JNDI, logging helpers, a random line supplier and
 * build information. Home and context are shared by the whole JVM and adding an existing package
 * name throws, so each test uses its own package name and restores any global property it changes.
 */
package io.toro.integrate.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import groovy.lang.GroovyShell;

import io.toro.integrate.LoggerMethods;
import io.toro.integrate.TestHome;
import io.toro.integrate.common.ESBPackageSupplier;
import io.toro.integrate.common.FileContentRandomLineSupplier;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.util.BeanUtils;
import io.toro.integrate.core.util.Build;
import io.toro.integrate.core.util.ESBUtils;
import io.toro.integrate.core.util.PropertiesManager;
import io.toro.integrate.core.web.multipart.support.LocalMultipartFile;
import io.toro.integrate.core.xml.XMLObjectConverter.Type;
import io.toro.integrate.core.xml.xstream.JaxbXstreamJacksonObjectConverter;
import io.toro.integrate.core.xml.xstream.XStreamObjectConverter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;

import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.Phases;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class CoreTest {

    /**
     * Every call goes through TestHome.context(), so whichever test runs first builds the shared
     * context.
     */
    private static PackageManager packages() throws Exception {
        return TestHome.context().getBean(PackageManager.class);
    }

    private static ESBPackage newPackage(String name) throws Exception {
        // The name is passed twice, so the package's id equals its name, as the later getId checks
        // show.
        return packages().addPackage(name, name, "1.0");
    }

    @Test
    void propertiesManagerWritesToTheOverrideAndReadsItFirst() throws Exception {
        Path home = TestHome.home();
        Path main = home.resolve("conf/toro-integrate.properties");
        String mainText = new String(Files.readAllBytes(main));
        // Read from the copied main file, so this relies on home/conf/toro-integrate.properties
        // setting the key to true.
        assertEquals("true", PropertiesManager.getProperty("marshaller.pretty.print"));
        assertEquals("fallback", PropertiesManager.getProperty("no.such.key", "fallback"));

        // putProperty returns the previous value, which is null for a new key.
        assertNull(PropertiesManager.putProperty("core.list", "a, b,c"));
        // getStringArray splits on commas and trims each part, so "a, b,c" becomes a, b and c; a
        // missing key gives the supplied default.
        assertArrayEquals(new String[] {"a", "b", "c"}, PropertiesManager.getStringArray("core.list"));
        assertArrayEquals(new String[] {"x"}, PropertiesManager.getStringArray("core.none", new String[] {"x"}));
        // Overriding a key from the main file returns the main value, and the override wins on the
        // next read, including through getProperties.
        assertEquals("true", PropertiesManager.putProperty("marshaller.pretty.print", "false"));
        assertEquals("false", PropertiesManager.getProperty("marshaller.pretty.print"));
        assertEquals("false", PropertiesManager.getProperties().getProperty("marshaller.pretty.print"));
        assertEquals("a, b,c", PropertiesManager.deleteProperty("core.list"));
        assertNull(PropertiesManager.getProperty("core.list"));

        // Writes go only to override.properties; the main file's bytes are unchanged.
        assertEquals(mainText, new String(Files.readAllBytes(main)));
        assertTrue(new String(Files.readAllBytes(home.resolve("conf/override.properties"))).contains("marshaller.pretty.print=false"));
        // Deleting the override brings back the main file's value, which also restores the shared
        // state for other tests.
        PropertiesManager.deleteProperty("marshaller.pretty.print");
        assertEquals("true", PropertiesManager.getProperty("marshaller.pretty.print"));
    }

    @Test
    void packagePropertiesAreSavedWithCommentsAndFollowThePrefix() throws Exception {
        ESBPackage esbPackage = newPackage("props");
        // setProperty returns the previous value, and the comment set afterwards is saved along
        // with the entry.
        assertNull(esbPackage.setProperty("colour", "blue"));
        esbPackage.getProperties().setComment("colour", "the colour");
        assertEquals("blue", esbPackage.getProperty("colour"));
        assertEquals("red", esbPackage.getProperty("shape", "red"));
        Path file = Path.of(esbPackage.getHome(), "conf", "package.properties");
        // The file holds exactly the comment line and the entry, with no header line.
        assertEquals("#the colour\ncolour=blue\n", new String(Files.readAllBytes(file)));

        // refresh reloads from disk, and the comment survives the round trip.
        esbPackage.getProperties().refresh();
        assertEquals("the colour", esbPackage.getProperties().getComment("colour"));

        // With package.prefix set to dev, dev.package.properties is read ahead of
        // package.properties, so green wins over blue.
        Files.write(Path.of(esbPackage.getHome(), "conf", "dev.package.properties"), "colour=green\n".getBytes());
        PropertiesManager.putProperty("package.prefix", "dev");
        try {
            assertEquals("green", esbPackage.getProperty("colour"));
        } finally {
            // The global prefix is removed even if the assertion fails, so later package reads
            // ignore dev files.
            PropertiesManager.deleteProperty("package.prefix");
        }
        // Once the prefix is gone, removeProperty returns blue from package.properties.
        assertEquals("blue", esbPackage.removeProperty("colour"));
        assertNull(esbPackage.getProperty("colour"));
    }

    @Test
    void serviceFilesAreMappedByTypeAndName() throws Exception {
        ESBPackage esbPackage = newPackage("services");
        Path script = esbPackage.getCodeHome().resolve("a/b/Hello.groovy");
        Files.createDirectories(script.getParent());
        Files.write(script, "'hi'".getBytes());
        // Groovy scripts are listed by their dotted path under the code home, without the
        // extension.
        assertEquals(new HashSet<>(Arrays.asList("a.b.Hello")), esbPackage.getGroovyScripts());
        // Service names take the form type:dotted.name. A known type with no such file gives null,
        // while a name without a type, or with empty parts, throws IllegalArgumentException.
        assertEquals(script.toFile(), esbPackage.getServiceFile("groovy:a.b.Hello"));
        assertNull(esbPackage.getServiceFile("flux:a.b.Hello"));
        assertThrows(IllegalArgumentException.class, () -> esbPackage.getServiceFile("a.b.Hello"));
        assertThrows(IllegalArgumentException.class, () -> esbPackage.getServiceFile(":"));
    }

    @Test
    void packageLoadsItsCodeAndItsSpringContext() throws Exception {
        ESBPackage esbPackage = newPackage("beans");
        Path source = esbPackage.getCodeHome().resolve("Greeter.groovy");
        Files.write(source, "class Greeter { String toString() { 'hello' } }".getBytes());
        Files.write(Path.of(esbPackage.getHome(), "conf", "beans.xml"), ("<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                + "xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">"
                + "<bean id=\"names\" class=\"java.util.ArrayList\"/></beans>").getBytes());
        // Context file names are relative to the package's conf folder, where beans.xml was
        // written.
        esbPackage.setSpringContextFiles(new LinkedList<>(Arrays.asList("beans.xml")));
        packages().savePackage(esbPackage);
        packages().startPackage("beans");

        assertTrue(esbPackage.isStarted());
        assertEquals(new HashSet<>(Arrays.asList("names")), esbPackage.getSpringBeans());
        // The package class loader serves resources straight from the code home.
        assertEquals(source.toUri().toURL(), esbPackage.getClassLoader().getResource("Greeter.groovy"));
        packages().compilePackage("beans");
        // Breaking the source after a good compile makes the next compilePackage throw.
        Files.write(source, "class Greeter {".getBytes());
        assertThrows(Exception.class, () -> packages().compilePackage("beans"));
        packages().stopPackage("beans");
        assertTrue(esbPackage.isStopped());
    }

    @Test
    void packageLoadsItsOwnExtensionModuleUnderAHomeWithASpace() throws Exception {
        // The space in the directory name is the case this test covers.
        Path home = Files.createTempDirectory("my home");
        // getHome is overridden so the package lives in this temporary directory, and it returns
        // the path with a trailing separator.
        ESBPackage esbPackage = new ESBPackage() {
            @Override
            public String getHome() {
                return home + File.separator;
            }
        };
        esbPackage.setName("extended");
        Files.createDirectories(home.resolve("lib"));
        Path services = Files.createDirectories(home.resolve("code/META-INF/services"));
        // Registers Shout as an extension class through the descriptor the Groovy runtime looks
        // for under META-INF/services.
        Files.write(services.resolve("org.codehaus.groovy.runtime.ExtensionModule"), "moduleName=shout\nmoduleVersion=1.0\nextensionClasses=Shout\n".getBytes());
        // Compiles Shout in memory and writes its bytecode into the code folder, so the package
        // class loader must find both the class and the descriptor there.
        CompilationUnit unit = new CompilationUnit();
        unit.addSource("Shout.groovy", "class Shout { static String shout(String self) { self.toUpperCase() } }");
        unit.compile(Phases.CLASS_GENERATION);
        Files.write(home.resolve("code/Shout.class"), unit.getClasses().get(0).getBytes());
        try {
            // A shell on the package class loader picks up the module, so shout works as a String
            // method.
            assertEquals("HELLO", new GroovyShell(esbPackage.getClassLoader()).evaluate("'hello'.shout()"));
        } finally {
            esbPackage.reloadClassLoader();
        }
    }

    @Test
    void packageXmlRoundTripsThroughBothConverters() throws Exception {
        ESBPackage esbPackage = newPackage("xml");
        esbPackage.setDependsOnPackages(new LinkedList<>(Arrays.asList("props")));
        JaxbXstreamJacksonObjectConverter converter = new JaxbXstreamJacksonObjectConverter();
        // The combined converter writes XML. Reading it back keeps the dependency list and gives
        // the context path /xml for package xml.
        String xml = converter.to(Type.XML, esbPackage);
        ESBPackage read = converter.from(Type.XML, xml, ESBPackage.class);
        assertEquals(Arrays.asList("props"), read.getDependsOnPackages());
        assertEquals("/xml", read.getContextPath());
        // XStream alone must reproduce the same XML text after a read and a write.
        assertEquals(xml, new XStreamObjectConverter().to(Type.XML, new XStreamObjectConverter().from(Type.XML, xml, ESBPackage.class)));
        // A converter that has already read once must give the same result, so one instance can be
        // reused.
        XStreamObjectConverter first = new XStreamObjectConverter();
        first.from(Type.XML, xml, ESBPackage.class);
        assertEquals(xml, new XStreamObjectConverter().to(Type.XML, first.from(Type.XML, xml, ESBPackage.class)));

        // The JSON round trip also keeps the id and the dependencies.
        String json = converter.to(Type.JSON, esbPackage);
        ESBPackage fromJson = converter.from(Type.JSON, json, ESBPackage.class);
        assertEquals("xml", fromJson.getId());
        assertEquals(Arrays.asList("props"), fromJson.getDependsOnPackages());
    }

    @Test
    void multipartFileReplacesAnExistingDestination() throws Exception {
        Path source = Files.write(Files.createTempFile("part", ".txt"), "new".getBytes());
        // The destination already exists with the content old, and transferTo replaces it instead
        // of failing.
        Path destination = Files.write(Files.createTempFile("dest", ".txt"), "old".getBytes());
        new LocalMultipartFile(source, MediaType.TEXT_PLAIN).transferTo(destination.toFile());
        assertEquals("new", new String(Files.readAllBytes(destination)));
    }

    @Test
    void packagesAreFoundThroughTheManagerBean() throws Exception {
        ESBPackage esbPackage = newPackage("found");
        // ESBUtils returns the same instance the manager holds; an unknown name gives an empty
        // Optional.
        assertSame(esbPackage, ESBUtils.getPackage("found").get());
        assertFalse(ESBUtils.getPackage("missing").isPresent());
        assertTrue(ESBUtils.getPackages().contains(esbPackage));
        assertSame(esbPackage, new ESBPackageSupplier(packages(), "found").get());
        // A supplier with no manager yields null instead of throwing.
        assertNull(new ESBPackageSupplier(null, "found").get());
        assertThrows(Exception.class, () -> packages().addPackage("found", "found", "1.0"));

        // Copying only package.xml into a new folder under the packages home is enough for a fresh
        // manager to find a package there.
        Path copy = Path.of(ESBUtils.getPackagesHome(), "copied", "conf");
        Files.createDirectories(copy);
        Files.copy(Path.of(esbPackage.getHome(), "conf", "package.xml"), copy.resolve("package.xml"));
        PackageManager reloaded = new PackageManager();
        reloaded.setApplicationContext(TestHome.context());
        // Simulating a context refresh makes the new manager load and start what it finds. The
        // package is keyed by its folder name, copied, but keeps the id found from the copied
        // package.xml.
        reloaded.onApplicationEvent(new org.springframework.context.event.ContextRefreshedEvent(TestHome.context()));
        assertTrue(reloaded.getPackage("copied").isStarted());
        assertEquals("found", reloaded.getPackage("copied").getId());
    }

    @Test
    void beansAreLookedUpThroughJndi() throws Exception {
        // Makes sure the JNDI binding from TestHome exists before the lookups run.
        TestHome.context();
        // The bean:name form, a plain name through ESBUtils and a lookup by class all return the
        // context's PackageManager.
        assertSame(packages(), BeanUtils.getBean("bean:packageManager"));
        assertSame(packages(), ESBUtils.getESBObject("packageManager"));
        assertSame(packages(), BeanUtils.getBean(PackageManager.class));
    }

    @Test
    void loggerMethodsReturnWhatTheyLog() {
        // Both helpers return the message; info takes the logger name first, logTo takes it
        // second.
        assertEquals("message", LoggerMethods.info("core", "message"));
        assertEquals("message", LoggerMethods.logTo("message", "core"));
    }

    @Test
    void randomLineSupplierGivesLinesOfTheFile() throws Exception {
        File file = File.createTempFile("lines", ".txt");
        Files.write(file.toPath(), "one\ntwo\nthree\n".getBytes());
        FileContentRandomLineSupplier supplier = new FileContentRandomLineSupplier(file);
        // The first call returns the first line, and later calls return any line of the file.
        assertEquals("one", supplier.get());
        for (int i = 0; i < 20; i++) {
            assertTrue(Arrays.asList("one", "two", "three").contains(supplier.get()));
        }
        // A missing file gives an empty string instead of an exception.
        assertEquals("", new FileContentRandomLineSupplier(new File(file + ".none")).get());
    }

    @Test
    void buildVersionComesFromTheBuild() {
        // The version must differ from ???, and the server description must contain it.
        assertNotEquals("???", Build.getVersion());
        assertTrue(Build.getServerDescription().contains(Build.getVersion()));
    }
}
