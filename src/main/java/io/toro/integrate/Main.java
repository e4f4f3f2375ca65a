package io.toro.integrate;

import groovy.lang.GroovyShell;

import io.toro.cde.core.CdeConfiguration;
import io.toro.integrate.core.manager.ToroBeanManager;
import io.toro.integrate.core.util.ESBUtils;
import io.toro.integrate.core.util.PropertiesManager;

import java.io.File;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the program: reads the properties of the home ({@code -Dtoroesb.home}), starts the beans,
 * then runs each argument as a Groovy script and exits, or keeps running when there is none.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (!PropertiesManager.initialise()) {
            System.err.println("Unable to load the properties of " + ESBUtils.getHome());
            System.exit(1);
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(MainConfiguration.class, CdeConfiguration.class);
        Runtime.getRuntime().addShutdownHook(new Thread(context::close));
        ESBUtils.bindJNDIObject("java:comp/env/esb/beanLookup", new ToroBeanManager(context));
        if (args.length == 0) {
            // keeps running, packages and endpoints live, until the process is stopped
            Thread.currentThread().join();
        }
        int status = 0;
        for (String script : args) {
            try {
                new GroovyShell(Main.class.getClassLoader()).evaluate(new File(script));
            } catch (Exception | AssertionError e) {
                System.err.println("Script " + script + " failed: " + e);
                status = 1;
                break;
            }
        }
        context.close();
        System.exit(status);
    }
}
