package io.toro.integrate.core.util;

import com.google.common.annotations.Beta;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.net.InetAddresses;

import io.toro.integrate.common.ESBPackageSupplier;
import io.toro.integrate.context.ApplicationContextHolder;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.http.ESBHTTPConstants;
import io.toro.integrate.core.manager.ToroBeanManager;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The class provides set of utility methods to be consumed throughout TORO Integrate
 */
public final class ESBUtils {

    private ESBUtils() {
        throw new AssertionError("Intentionally unimplemented");
    }

    /**
     * Retrieves object from JNDI container as per the given path
     * @param path - location of jndi object
     * @param <T> - Object type
     * @return corresponding object from JNDI container
     * @throws ToroException - if object isn't found or malformed path is supplied
     */
    public static <T> T getJNDIObject(String path) throws ToroException {
        try {
            return (T) new InitialContext().lookup(path);
        } catch (NamingException e) {
            throw new ToroException(e);
        }
    }

    /**
     * Binds an object to JNDI location under key accessed via <code>path</code>
     * @param path key to bind the object to
     * @param obj object to bind to JNDI as per given path
     * @throws ToroException if exception occurs while binding the given object to JNDI container
     */
    public static void bindJNDIObject(String path, Object obj) throws ToroException {
        try {
            new InitialContext().bind(path, obj);
        } catch (NamingException e) {
            throw new ToroException(e);
        }
    }

    /**
     * Unbinds an object from JNDI as per the given key
     * @param path key representing object to remove from JNDI
     * @throws ToroException if exception occurs while trying to get hold of the JNDI container
     *         or while trying to remove the object
     */
    public static void unbindJNDIObject(String path) throws ToroException {
        try {
            new InitialContext().unbind(path);
        } catch (NamingException e) {
            throw new ToroException(e);
        }
    }

    /**
     * Fetches object with the matching key
     * @param name name of the registered bean
     * @param <T> Object type
     * @return corresponding bean
     * @throws ToroException if exception occurs while fetching the object
     */
    public static <T> T getESBObject(String name) throws ToroException {
        return (T) TORO_BEAN_MANAGER_SUPPLIER.get().getBean(name);
    }

    /**
     * Returns the deepest cause of this {@code Throwable}, or the {@code Throwable} itself if it has no cause
     * @param t - the throwable
     * @return root cause
     */
    public static Throwable getRootCause(Throwable t) {
        Throwable rt = t;
        while (rt.getCause() != null) {
            rt = rt.getCause();
        }
        return rt;
    }

    /**
     * Returns all the packages deployed to TORO Integrate
     * @return all packages
     */
    @Beta
    public static Collection<ESBPackage> getPackages() {
        Optional<ApplicationContext> context = ApplicationContextHolder.context();
        if (context.isPresent()) {
            PackageManager packageManager = context.get().getBean(PackageManager.class);
            return packageManager.getPackages();
        }
        return Collections.emptySet();
    }

    /**
     * Returns package using the given package id. Returns empty package if it doesn't exist or package id isn't provided
     * @param packageName package id
     * @return package
     */
    @Beta
    public static com.google.common.base.Optional<ESBPackage> getPackage(String packageName) {
        Optional<ApplicationContext> context = ApplicationContextHolder.context();
        Supplier<ESBPackage> supplier = () -> null;
        if (context.isPresent()) {
            PackageManager packageManager = context.get().getBean(PackageManager.class);
            supplier = new ESBPackageSupplier(packageManager, packageName);
        }
        return com.google.common.base.Optional.fromNullable(supplier.get());
    }

    /**
     * Finds and returns the package for the current thread
     * @return the package for the current thread
     */
    @Beta
    public static com.google.common.base.Optional<ESBPackage> getPackage() {
        ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        ESBPackage esbPackage = attr != null ? getPackage(attr.getRequest()) : null; // from request only
        return com.google.common.base.Optional.fromNullable(esbPackage);
    }

    /**
     * Returns the package if found within the consumed HttpServletRequest
     * @param request request to fetch package from
     * @return package - found within the consumed HttpServletRequest
     */
    public static ESBPackage getPackage(HttpServletRequest request) {
        ESBPackage esbPackage = (ESBPackage) request.getAttribute(ESBHTTPConstants.ESB_PACKAGE);
        if (esbPackage == null) {
            esbPackage = (ESBPackage) request.getAttribute("esbPackage");
        }
        return esbPackage;
    }

    /**
     * Returns root domain from the consumed reference
     * @param domain reference to extract root domain from
     * @return root domain
     */
    public static String extractRootDomain(String domain) {
        return InetAddresses.isInetAddress(domain)
                ? domain
                : String.format("%s%s", ".", domain.substring(domain.lastIndexOf('.', domain.lastIndexOf('.') - 1) + 1));
    }

    /**
     * Returns absolute path to packages.home system property
     * @return absolute path to packages.home system property
     */
    public static String getPackagesHome() {
        return System.getProperty("packages.home") == null
                ? Paths.get(getHome(), "packages").toString()
                : Paths.get(System.getProperty("packages.home")).toFile().getAbsolutePath() + File.separator;
    }

    public static File getPackagesHomeFile() {
        return new File(getPackagesHome());
    }

    public static Optional<Path> extractScriptRelativePath(Path path) {
        if (!pathMatcher.match(getPackagesHomeFile().toPath().toString()
                + File.separatorChar + "*" + File.separatorChar + "code" + File.separatorChar + "**", path.toString())) {
            return Optional.empty();
        }
        Path relativePath = getPackagesHomeFile().toPath().relativize(path);
        try {
            Path namespacePath = relativePath.subpath(2, relativePath.getNameCount());
            return Optional.of(namespacePath);
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    public static String getHome() {
        return System.getProperty("toroesb.home") == null
                ? null
                : Paths.get(System.getProperty("toroesb.home")).toFile().getAbsolutePath() + File.separator;
    }

    public static String getHome(String suffix) {
        return getHome() + suffix;
    }

    public static File getHomeFile() {
        return new File(getHome());
    }

    public static File getHomeFile(String suffix) {
        return new File(getHome(), suffix);
    }

    public static Path getHomePath() {
        return Paths.get(getHome());
    }

    public static boolean isSaas() {
        return System.getenv("is.saas") != null && System.getenv("is.saas").equalsIgnoreCase("true");
    }

    public static boolean debugEnabled() {
        return Boolean.getBoolean("toro.integrate.debug");
    }

    protected static final ESBLogger logger = new ESBLogger(LoggerFactory.getLogger(ESBUtils.class));

    private static final AntPathMatcher pathMatcher = new AntPathMatcher();

    private static final Supplier<ToroBeanManager> TORO_BEAN_MANAGER_SUPPLIER =
            Suppliers.memoize(
                    () -> {
                        try {
                            return ESBUtils.getJNDIObject("java:comp/env/esb/beanLookup");
                        } catch (ToroException e) {
                            throw new ToroRuntimeException("Failed to fetch [" + ToroBeanManager.class.getCanonicalName() + "] from JNDI context", e);
                        }
                    });
}
