/*
 * Looks up beans by name or by type: a name prefixed "bean:" is tried first in a package's own
 * Spring context, and name lookups fall back to a bean manager fetched from JNDI and cached in a
 * static field.
 */
package io.toro.integrate.core.util;

import io.toro.integrate.context.ApplicationContextHolder;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.manager.ToroBeanManager;

import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class BeanUtils {

    private static ToroBeanManager toroBeanManager = null;

    public static <T> T getBean(String name, ESBPackage esbPackage) throws ToroException {
        try {
            // Any failure or null result here, including a null package, is swallowed so the call
            // falls back to the global lookup.
            Object obj = null;
            if (!StringUtils.isEmpty(name) && name.startsWith("bean:")) {
                // substring(5) drops the five-character "bean:" prefix, so "bean:mailer" looks up
                // "mailer".
                obj = esbPackage.getSpringContext().getBean(name.substring(5));
            }

            if (obj != null) {
                return (T) obj;
            }
        } catch (Throwable throwable) {
            // ignore
        }
        return getBean(name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(String name) throws ToroException
    {
        if (toroBeanManager == null)
        {
            // Only the first call goes to JNDI; a lookup failure surfaces as ToroException.
            toroBeanManager = ESBUtils.getJNDIObject("java:comp/env/esb/beanLookup");
        }

        if (!StringUtils.isEmpty(name) && name.startsWith("bean:")) {
            return (T) toroBeanManager.getBean(name.substring(5));
        }
        return (T) toroBeanManager.getBean(name);
    }

    /**
     * Fetch bean from application context with matching class type.
     *
     * @param clazz - bean class
     * @return corresponding bean
     * @throws ToroException - if exception occurs while fetching the bean
     */
    public static <T> T getBean (Class<T> clazz) throws ToroException {
        // With no application context, findBean is empty and get() throws NoSuchElementException.
        return findBean (clazz).get ();
    }

    /**
     * Fetch bean from application context with matching class type.
     */
    private static <T> Optional<T> findBean(Class<T> clazz) throws ToroException {
        try {
            return ApplicationContextHolder.context().map(context -> context.getBean(clazz));
        } catch (RuntimeException e) {
            throw new ToroException(e);
        }
    }
}
