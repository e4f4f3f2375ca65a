/*
 * Creates one temporary home per JVM, with conf and packages folders, a copy of the main
 * properties file and an empty override file. It points the toroesb.home system property at that
 * home and then initialises PropertiesManager. context() always calls home() first, so the Spring
 * context built from MainConfiguration, and the bean lookup bound in JNDI, both sit over that
 * home. Each is created once on first use and then reused by every caller.
 */
package io.toro.integrate;

import io.toro.integrate.core.manager.ToroBeanManager;
import io.toro.integrate.core.util.ESBUtils;
import io.toro.integrate.core.util.PropertiesManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * One temp home for the test JVM, initialised as the start does, and the beans over it.
 */
public final class TestHome {

    private static Path home;
    private static AnnotationConfigApplicationContext context;

    private TestHome() {
    }

    /**
     * Synchronized so two callers cannot create two homes, and the system property is set before
     * PropertiesManager.initialise runs.
     */
    public static synchronized Path home() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("home");
            Files.createDirectories(home.resolve("conf"));
            Files.createDirectories(home.resolve("packages"));
            Files.copy(Paths.get("home/conf/toro-integrate.properties"), home.resolve("conf/toro-integrate.properties"));
            // CoreTest expects overridden values to be written here while the copied main file
            // stays unchanged.
            Files.createFile(home.resolve("conf/override.properties"));
            System.setProperty("toroesb.home", home.toString());
            PropertiesManager.initialise();
        }
        return home;
    }

    public static synchronized AnnotationConfigApplicationContext context() throws Exception {
        home();
        if (context == null) {
            context = new AnnotationConfigApplicationContext(MainConfiguration.class);
            // Binds a ToroBeanManager over the context under the JNDI name used by name-based bean
            // lookups such as BeanUtils.getBean("bean:packageManager").
            ESBUtils.bindJNDIObject("java:comp/env/esb/beanLookup", new ToroBeanManager(context));
        }
        return context;
    }
}
