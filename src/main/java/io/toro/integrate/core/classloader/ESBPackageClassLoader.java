/*
 * URL class loader for one package's code. It delegates to the given parent and names its package
 * in toString, so loaders can be told apart.
 */
package io.toro.integrate.core.classloader;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of one package's code.
 */
public class ESBPackageClassLoader extends URLClassLoader {

    private final String packageName;

    public ESBPackageClassLoader(String packageName, URL[] urls, ClassLoader parent) {
        super(urls, parent);
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return "ESBPackageClassLoader [" + packageName + "]";
    }
}
