package io.toro.integrate;

import groovy.lang.Closure;
import groovy.lang.DelegatingMetaClass;
import groovy.lang.GroovyObject;
import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.MetaMethod;
import groovy.lang.MissingMethodException;
import groovy.util.Proxy;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.exception.esbpackage.PackageNotFoundException;
import io.toro.integrate.core.ipackage.Package;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.PropertiesManager;
import io.toro.integrate.core.util.SpringMessage;
import io.toro.integrate.endpoint.EndpointService;
import io.toro.integrate.endpoint.EndpointServiceProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Proxy subclass that exposes these static helpers to Groovy and forwards any method it does not
 * define to a list of adaptees. The collaborators and the adaptees are static, so every instance
 * reads and writes the same state.
 */
public final class GroovyMethods extends Proxy {
    private static final ESBLogger logger = new ESBLogger(GroovyMethods.class);

    /**
     * Plain ThreadLocal: each thread sees only the package it set itself, and a thread started
     * from it begins with none. That is why withPackage sets the package inside the new thread.
     */
    private static final ThreadLocal<ESBPackage> context = new ThreadLocal<>();
    private static PackageManager packageManager = null;
    private static EndpointServiceProvider endpointServiceProvider;
    private static Function<ESBPackage, Package> packageFunction;
    /**
     * Shared by all instances. A list given to the four-argument constructor or to setAdaptee
     * becomes this very list, so later wrap calls also add to the caller's list.
     */
    @XmlTransient
    private static List<Object> adaptees = new ArrayList<>();

    static {
        //Register the delegating meta class for this class in the MetaClassRegistry
        setMetaClass();
    }

    /**
     * Sets a DelegatingMetaClass to the {@link groovy.lang.GroovySystem}'s MetaClassRegistry for this class.
     * Meta methods that are not found on this class are looked up on the adaptees.
     */
    private static void setMetaClass() {
        // Wraps the meta class already registered for this class, so this class's own methods keep
        // priority over adaptee methods. This runs once, from the static initializer, when the
        // class is loaded.
        final MetaClass newMetaClass = new DelegatingMetaClass(GroovySystem.getMetaClassRegistry().
                getMetaClass(GroovyMethods.class)) {
            @Override
            public MetaMethod getStaticMetaMethod(String name, Object[] args) {
                MetaMethod mm = super.getStaticMetaMethod(name, args);
                if (mm != null) {
                    return mm;
                }
                // Adaptees are searched in list order and the first match wins, so an earlier
                // adaptee hides a same-named method on a later one. Returning null lets Groovy
                // report the method as missing.
                for (Object adaptee : adaptees) {
                    MetaClass mc = InvokerHelper.getMetaClass(adaptee);
                    mm = mc.getStaticMetaMethod(name, args);
                    if (mm != null) {
                        return mm;
                    }
                }
                return null;
            }

            @Override
            public MetaMethod getMetaMethod(String name, Object[] args) {
                MetaMethod mm = super.getMetaMethod(name, args);
                if (mm != null) {
                    return mm;
                }
                // Same lookup order as the static case: this class first, then each adaptee in
                // list order.
                for (Object adaptee : adaptees) {
                    MetaClass mc = InvokerHelper.getMetaClass(adaptee);
                    mm = mc.getMetaMethod(name, args);
                    if (mm != null) {
                        return mm;
                    }
                }
                return null;
            }
        };
        // This replaces the registry entry for the whole JVM. A later setMetaClass call for this
        // class would replace it again and drop the adaptee lookup.
        GroovySystem.getMetaClassRegistry().setMetaClass(GroovyMethods.class, newMetaClass);
    }
    /**
     * No-Args constructor. Warns when no adaptees have been set yet.
     */
    GroovyMethods() {
        // This only warns, for a null or empty list. Because the list is static, adaptees added
        // later through wrap or the constructor still reach this instance.
        if(CollectionUtils.isEmpty(adaptees)) {
            logger.warn("ESBGroovyMethods is not properly initialized. Some methods will not work");
        }
    }

    /**
     * Constructor that sets the shared collaborators
     * @param packageManagerArg - {@link PackageManager} used to look up packages
     * @param endpointServiceProviderArg - the endpoint service provider
     * @param packageFunctionArg - Function to convert a ESBPackage to {@link Package}
     * @param adapteesArg - the adaptees
     */
    GroovyMethods(PackageManager packageManagerArg, EndpointServiceProvider endpointServiceProviderArg, Function<ESBPackage, Package> packageFunctionArg, List<Object> adapteesArg) {
        // These assignments overwrite static fields. The most recently constructed instance
        // therefore decides the collaborators for every caller, including the static methods that
        // use no instance.
        packageManager = packageManagerArg;
        endpointServiceProvider = endpointServiceProviderArg;
        packageFunction = packageFunctionArg;
        adaptees = adapteesArg;
    }

    @Override
    public Proxy wrap(final Object adaptee) {
        // adaptees is null here only if the constructor or setAdaptee was given null.
        if (adaptees == null) {
            adaptees  = new ArrayList<>();
        }
        // Duplicates are not filtered, so wrapping the same object twice makes it searched twice.
        // Returns this so calls can be chained.
        adaptees.add(adaptee);
        return this;
    }

    @Override
    @XmlTransient
    public Object getAdaptee() {
        // Returns the live adaptee list itself, not a single adaptee.
        return adaptees;
    }

    @Override
    public void setAdaptee(final Object adaptee) {
        // A List replaces the adaptees as a whole rather than being added as a single adaptee. Any
        // other object is appended through wrap.
        if(!(adaptee instanceof List)) {
            wrap(adaptee);
        } else {
            adaptees = (List<Object>) adaptee;
        }

    }

    @Override
    public Object invokeMethod(final String name, final Object args) {
        try {
            // This class's meta class is tried first. It already consults the adaptees, so the
            // loop below is a second attempt through each adaptee's own dispatch.
            return getMetaClass().invokeMethod(this, name, args);
        } catch (MissingMethodException e) {
            for (Object adaptee : adaptees) {
                // A MissingMethodException from one adaptee moves on to the next one. Any other
                // exception from an adaptee propagates at once.
                try {
                    return InvokerHelper.invokeMethod(adaptee, name, args);
                } catch (MissingMethodException e1) {
                }
            }
            // When no adaptee answers, the exception from the first lookup is rethrown, not the
            // last adaptee's.
            throw e;
        }
    }

    @Override
    public Iterator iterator() {
        return InvokerHelper.asIterator(adaptees);
    }

    @GloopParameter("The ESBPackage set on the context")
    @GloopComment("Gets a ESBPackage from the context")
    public static ESBPackage getPackage() {
        return context.get();
    }

    @GloopComment("Sets a ESBPackage to the context")
    @GloopHide
    public static void setPackage(@GloopParameter("Package to be set") final ESBPackage esbPackage) {
        context.set(esbPackage);
    }

    @GloopComment("Sets the integrate package to the thread local context. Integrate will then use the package for getting package properties")
    public static void setPackage(@GloopParameter("Package to be set") final String integratePackageName) throws PackageNotFoundException {
        // Unlike setPackage(ESBPackage), a name that resolves to null throws, and any package
        // already on the context stays in place.
        ESBPackage esbPackage = packageManager.getPackage(integratePackageName);
        if (esbPackage == null) {
            throw new PackageNotFoundException(
                    SpringMessage.of("package.exception.package.not.found.message", integratePackageName));
        }
        context.set(esbPackage);
    }

    @GloopComment("Removes the integrate package from the thread local context.")
    public static void removePackage() {
        // A pooled thread keeps its package until this runs, so the next task on that thread would
        // otherwise see the old package.
        context.remove();
    }

    @GloopComment("Sets the given package as the thread local package to a new thread, and runs the closure in it")
    public static Thread withPackage(String packageName, Closure closure) throws PackageNotFoundException {
        // The lookup runs on the calling thread, so an unknown name throws here and no thread is
        // started.
        final ESBPackage esbPackage = packageManager.getPackage(packageName);
        if (esbPackage == null) {
            throw new PackageNotFoundException(
                    SpringMessage.of("package.exception.package.not.found.message", packageName));
        }
        // The package is captured now. The new thread never changes the caller's own context.
        final Thread t = new Thread(() -> {
            try {
                setPackage(esbPackage);
                closure.call();
            } finally {
                // Clears the new thread's context even when the closure throws.
                removePackage();
            }
        }, "withPackage-" + packageName + "-" + closure);
        t.start();
        // The thread is already started. The closure's return value is discarded, so callers can
        // only join the thread to wait for it to finish.
        return t;
    }

    @GloopParameter("the actual result after invoking the closure against the package")
    @GloopComment("Allows a {@link GroovyObject} to execute a closure against the {@link io.toro.integrate.core.ipackage.Package}\nassociated in the current thread.")
    @GloopHide
    public static <V> V withPackage(@GloopParameter("the object that requires the package") GroovyObject obj,
                                    @GloopParameter("the closure to invoke") Closure<V> closure) {
        // Requires a package on this thread. obj is used only in the error message.
        ESBPackage thePackage = getPackage();
        if (thePackage == null) {
            throw new ToroRuntimeException("No package is associated on the current thread for: " + obj);
        }

        // The conversion runs on every call, using the function from the four-argument
        // constructor.
        return closure.call(packageFunction.apply(thePackage));
    }

    @GloopParameter("the actual result after invoking the closure against the {@code Collection<Endpoint>}")
    @GloopComment("Allows a {@link GroovyObject} to execute a closure against the available\n{@link io.toro.integrate.core.endpoint.Endpoint}s installed on the package associated to the\ncurrent thread.")
    @GloopHide
    public static <V> V withPackageEndpoints(@GloopParameter("the object that requires the endpoints") GroovyObject obj,
                                             @GloopParameter("the closure to invoke") Closure<V> closure) {
        ESBPackage thePackage = getPackage();
        if (thePackage == null) {
            throw new ToroRuntimeException("No package is associated on the current thread for: " + obj);
        }

        // The provider also comes from the four-argument constructor.
        EndpointService service = endpointServiceProvider.getEndpointService(thePackage);
        return closure.call(service.getEndpoints());
    }

    /**
     * Used to save a property. Useful for saving config data. The config data is stored in a
     * standard Java Properties file at <esb-home>/packages/<package-name>/conf/package.properties
     * <p/>
     * <p/>
     * Example:
     * <p/>
     * "alias".saveTOROProperty("sampleAlias")
     *
     * @param key   The property key
     * @param value The property value
     * 
     * @return the value passed in
     */
    @GloopParameter("the value passed in")
    @GloopComment("<p>Used to save a property. Useful for saving and loading configuration data. The config data is stored in a\nstandard Java Properties file at</p>\n<pre>\n&lt;esb-home&gt;/packages/&lt;package-name&gt;/conf/package.properties\n</pre>\n<p><b>Example usage:</b></p>\n<pre>\n     'alias'.saveTOROProperty('sampleAlias')\n</pre>")
    @Deprecated
    @GloopHide
    public static String saveTOROProperty(@GloopParameter("The property key/name") String key,
                                          @GloopParameter("The property value") String value) throws Exception {
        // The deprecated aliases apply the same checks and throw the same exceptions as the
        // methods they delegate to.
        return savePackageProperty(key, value);
    }

    /**
     * Used to save a comment to an existing property. Useful to explain a config data.
     * <p/>
     * Example:
     * <p/>
     * "alias".saveTOROPropertyComment("This is a comment")
     *
     * @param key     The property key
     * @param comment The comment to be set to the property
     */
    @GloopComment("<p>Used to save a comment to an existing property. Useful to add description on the property</p>\n<pre>\n&lt;esb-home&gt;/packages/&lt;package-name&gt;/conf/package.properties\n</pre>\n<p><b>Example usage:</b></p>\n<pre>\n     'alias'.saveTOROPropertyComment('This is a comment')\n</pre>")
    @Deprecated
    @GloopHide
    public static void saveTOROPropertyComment(@GloopParameter("The property key/name") String key,
                                               @GloopParameter("the comment to the key") String comment) throws Exception {
        savePackagePropertyComment(key, comment);
    }

    /**
     * Used to get comment from an existing property. Useful to get the description on the property
     * <p/>
     * Example:
     * <p/>
     * String comment = "alias".getTOROPropertyComment()
     *
     * @param key The property key with the comment
     */
    @GloopComment("<p>\nUsed to get comment from an existing property. Useful to read description on the property\n</p>\n\n<pre>\n&lt;esb-home&gt;/packages/&lt;package-name&gt;/conf/package.properties\n</pre>\n<p>\n<b>Example usage:</b>\n</p>\n\n<pre>\n     'alias'.getTOROPropertyComment()\n</pre>")
    @Deprecated
    @GloopHide
    public static String getTOROPropertyComment(@GloopParameter("The property key/name") String key) throws Exception {
        return getPackagePropertyComment(key);
    }

    /**
     * Get a TORO Integrate property as Array. This will automatically create an array on comma separated value
     * <p/>
     * Example:
     * <p/>
     * "alias".getTOROPropertyArray()
     *
     * @param key The property to retrieve
     * @return The property value, or null if the property wasn't found
     */
    @GloopParameter("The property value, or null if the property wasn't found")
    @GloopComment("<p>Get a TORO Integrate property as Array. This will automatically create an array on comma separated value</p>\n<p><b>Example usage:</b><p/>\n<pre>\n     'alias'.getTOROPropertyArray()\n</pre>")
    @Deprecated
    @GloopHide
    public static String[] getTOROPropertyArray(@GloopParameter("The property name/key") String key,
                                                @GloopParameter("The value to return if the property doesn't exist") String[] defaultValue) throws ToroException {
        return getPackagePropertyArray(key, defaultValue);
    }

    @GloopParameter("The property value, or null if the property wasn't found")
    @GloopComment("<p>Get a TORO Integrate property as Array. This will automatically create an array on comma separated value</p>\n<p><b>Example usage:</b><p/>\n<pre>\n     'alias'.getTOROPropertyArray()\n</pre>")
    @Deprecated
    @GloopHide
    public static String[] getTOROPropertyArray(@GloopParameter("The property name/key") String key) throws ToroException {
        return getPackagePropertyArray(key);
    }

    /**
     * Get a TORO Integrate property
     * <p/>
     * Example:
     * <p/>
     * "alias".getTOROProperty()
     *
     * @param key The property to retrieve
     * @return The property value, or null if the property wasn't found
     */
    @GloopParameter("The property value, or null if the property wasn't found")
    @GloopComment("<p>Get a TORO Integrate property</p>\n<p><b>Example usage:</b><p/>\n<pre>\n     'alias'.getTOROProperty()\n</pre>")
    @Deprecated
    @GloopHide
    public static String getTOROProperty(@GloopParameter("The property name/key") String key) throws ToroException {
        return getPackageProperty(key);
    }

    /**
     * Get a TORO Integrate property
     * <p/>
     * Example:
     * <p/>
     * "alias".getTOROProperty("sampleAlias")
     *
     * @param key The property to retrieve
     * @return The property value
     */
    @GloopParameter("The property value")
    @GloopComment("<p>Get a TORO Integrate property</p>\n<p><b>Example usage:</b></p>\n<pre>\n     'alias'.getTOROProperty('sampleAlias')\n</pre>")
    @Deprecated
    @GloopHide
    public static String getTOROProperty(@GloopParameter("The property name/key") String key,
                                         @GloopParameter("The value to return if the property doesn't exist") String defaultValue) throws ToroException {
        return getPackageProperty(key, defaultValue);
    }

    /**
     * Delete a TORO Integrate property
     * <p/>
     * Example:
     * <p/>
     * "alias".removeTOROProperty("sampleAlias")
     *
     * @param key The property name to delete
     * @return The old property value
     */
    @GloopParameter("The old property value")
    @GloopComment("<p>Delete a TORO Integrate property<p/>\n<p><b>Example usage:</b><p/>\n<pre>\n     'alias'.removeTOROProperty('sampleAlias')\n</pre>")
    @Deprecated
    @GloopHide
    public static String removeTOROProperty(@GloopParameter("The name of the property") String key) throws ToroException {
        return removePackageProperty(key);
    }

    /**
     * Used to save a property. Useful for saving config data. The config data is stored in a
     *
     * standard Java Properties file at <esb-home>/packages/<package-name>/conf/package.properties
     *
     *
     * Example:
     *
     * "alias".savePackageProperty("sampleAlias")
     *
     * @param key
     *
     * The property key
     * @param value
     *
     * The property value
     *
     * @return the value passed in
     */
    @GloopParameter("the value passed in")
    @GloopComment("<p>Used to save a property. Useful for saving and loading configuration data. The config data is stored in a\nstandard Java Properties file at</p>\n<pre>\n&lt;esb-home&gt;/packages/&lt;package-name&gt;/conf/package.properties\n</pre>\n<p><b>Example usage:</b></p>\n<pre>\n     'alias'.savePackageProperty('sampleAlias')\n</pre>")
    public static String savePackageProperty(@GloopParameter("The property key/name") String key, @GloopParameter("The property value") String value) throws Exception {
        ESBPackage esbPackage = getPackage();

        // Without a package on this thread nothing is written, and the caller gets a
        // ToroException.
        if (esbPackage != null) {
            esbPackage.setProperty(key, value);
            return value;
        } else {
            throw new ToroException("No package has been set, cannot save properties");
        }
    }

    /**
     * Used to save a comment to an existing property. Useful to explain a config data.
     *
     * Example:
     *
     * "alias".savePackagePropertyComment("This is a comment")
     *
     * @param key  The property key
     * @param comment The comment to be set to the property
     */

    @GloopComment("<p>Used to save a comment to an existing property. Useful to add description on the property</p>\n<pre>\n&lt;esb-home&gt;/packages/&lt;package-name&gt;/conf/package.properties\n</pre>\n<p><b>Example usage:</b></p>\n<pre>\n     'alias'.savePackagePropertyComment('This is a comment')\n</pre>")
    public static void savePackagePropertyComment(@GloopParameter("The property key/name") String key,
                                                  @GloopParameter("the comment to the key") String comment) throws Exception {

        ESBPackage esbPackage = getPackage();
        if (esbPackage == null) {
            throw new ToroException("No package has been set, cannot save properties");
        }
        // The comment is set directly on the package's properties object, not through setProperty.
        esbPackage.getProperties().setComment(key, comment);
    }

    /**
     * Used to get comment from an existing property. Useful to get the
     * description on the property
     *
     * Example:
     *
     * String comment = "alias".getPackagePropertyComment()
     *
     * @param key
     * The property key with the comment
     */

    @GloopComment("<p>\nUsed to get comment from an existing property. Useful to read description on the property\n</p>\n\n<pre>\n&lt;esb-home&gt;/packages/&lt;package-name&gt;/conf/package.properties\n</pre>\n<p>\n<b>Example usage:</b>\n</p>\n\n<pre>\n     'alias'.getPackagePropertyComment()\n</pre>")
    public static String getPackagePropertyComment(@GloopParameter("The property key/name") String key) throws Exception {
        ESBPackage esbPackage = getPackage();
        if (esbPackage != null) {
            return esbPackage.getProperties().getComment(key);
        } else {
            throw new ToroException("No package has been set, cannot save properties");
        }
    }

    /**
     * Get an Integrate package property as Array. Automatically creates an array on comma separated value
     *
     * Example:
     *
     * "alias".getPackagePropertyArray()
     *
     * @param key
     *
     * The property to retrieve
     * @return The property value, or null if the property wasn't found
     */
    @GloopParameter("The property value, or null if the property wasn't found")
    @GloopComment("<p>Get an Integrate package property as Array. Automatically creates an array on comma separated value</p>\n<p><b>Example usage:</b><p/>\n<pre>\n     'alias'.getPackagePropertyArray()\n</pre>")
    public static String[] getPackagePropertyArray(@GloopParameter("The property name/key") String key, @GloopParameter("The value to return if the property doesn't exist") String[] defaultValue) throws ToroException {
        ESBPackage esbPackage = getPackage();

        if (esbPackage != null) {
            // The default is passed to the package lookup as well. The integrate-wide properties
            // are consulted only when that lookup returns null.
            String[] property = esbPackage.getProperties().getStringArray(key, defaultValue);
            if (property == null) {
                property = PropertiesManager.getStringArray(key, defaultValue);
            }
            return property;
        } else {
            throw new ToroException("No package has been set, cannot get properties");
        }
    }

    /**
     * Get an Integrate package property as Array. Automatically creates an array on comma separated value
     *
     * Example:
     *
     * "alias".getPackagePropertyArray()
     *
     * @param key
     *
     * The property to retrieve
     * @return The property value, or null if the property wasn't found
     */

    @GloopParameter("The property value, or null if the property wasn't found")
    @GloopComment("<p>Get an Integrate package property as Array. Automatically creates an array on comma separated value</p>\n<p><b>Example usage:</b><p/>\n<pre>\n     'alias'.getPackagePropertyArray()\n</pre>")
    public static String[] getPackagePropertyArray(@GloopParameter("The property name/key") String key) throws ToroException {
        // Passes a null default, so the result depends only on the package lookup and the
        // integrate-wide lookup.
        return getPackagePropertyArray(key, null);
    }

    /**
     * Get an Integrate package property
     *
     * Example:
     *
     * "alias".getPackageProperty()
     *
     * @param key
     *
     * The property to retrieve
     * @return The property value, or null if the property wasn't found
     */

    @GloopParameter("The property value, or null if the property wasn't found")
    @GloopComment("<p>Get an Integrate package property</p>\n<p><b>Example usage:</b><p/>\n<pre>\n     'alias'.getPackageProperty()\n</pre>")
    public static String getPackageProperty(@GloopParameter("The property name/key") String key) throws ToroException {
        return getPackageProperty(key, null);
    }

    /**
     * Get an Integrate package property
     *
     * Example:
     *
     * "alias".getPackageProperty("sampleAlias")
     *
     * @param key
     *
     * The property to retrieve
     * @return The property value
     */
    @GloopParameter("The property value")
    @GloopComment("<p>Get an Integrate package property</p>\n<p><b>Example usage:</b></p>\n<pre>\n     'alias'.getPackageProperty('sampleAlias')\n</pre>")
    public static String getPackageProperty(@GloopParameter("The property name/key") String key,
                                            @GloopParameter("The value to return if the property doesn't exist") String defaultValue) throws ToroException {
        ESBPackage esbPackage = getPackage();
        if (esbPackage == null) {
            throw new ToroException("No package has been set, cannot get properties");
        }
        // Unlike getPackagePropertyArray, this has no fallback to the integrate-wide properties.
        return esbPackage.getProperty(key, defaultValue);
    }


    /**
     * Get a TORO Integrate property
     *
     * Example:
     *
     * "alias".getIntegrateProperty("sampleAlias")
     *
     * @param key
     *
     * The property to retrieve
     * @return The property value
     */
    @GloopParameter("The property value")
    @GloopComment("<p>Get a TORO Integrate property</p>\n<p><b>Example usage:</b></p>\n<pre>\n     'alias'.getIntegrateProperty('sampleAlias')\n</pre>")
    public static String getIntegrateProperty(@GloopParameter("The property name/key") String key) {
        // Reads the integrate-wide properties. It needs no package on the thread and never throws
        // the missing-package exception.
        return PropertiesManager.getProperty(key);
    }

    /**
     * Get a TORO Integrate property
     * <p/>
     * Example:
     *
     * "alias".getIntegrateProperty("sampleAlias")
     *
     * @param key
     *
     * The property to retrieve
     * @return The property value
     */
    @GloopParameter("The property value")
    @GloopComment("<p>Get a TORO Integrate property</p>\n<p><b>Example usage:</b></p>\n<pre>\n     'alias'.getIntegrateProperty('sampleAlias')\n</pre>")
    public static String getIntegrateProperty(@GloopParameter("The property name/key") String key,
                                              @GloopParameter("The value to return if the property doesn't exist") String defaultValue) {
        return PropertiesManager.getProperty(key, defaultValue);
    }

    /**
     * Delete an Integrate package property
     *
     * Example:
     *
     * "alias".removeTOROProperty("sampleAlias")
     *
     * @param key
     *
     * The property name to delete
     * @return The old property value
     */

    @GloopParameter("The old property value")
    @GloopComment("<p>Delete an Integrate package property<p/>\n<p><b>Example usage:</b><p/>\n<pre>\n     'alias'.removeTOROProperty('sampleAlias')\n</pre>")
    public static String removePackageProperty(@GloopParameter("The name of the property") String key) throws ToroException {
        ESBPackage esbPackage = getPackage();

        if (esbPackage != null) {
            // Returns the value that was removed.
            return esbPackage.removeProperty(key);
        } else {
            throw new ToroException("No package has been set, cannot get properties");
        }
    }
}
