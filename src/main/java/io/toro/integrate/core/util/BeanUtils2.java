package io.toro.integrate.core.util;

import io.toro.integrate.context.ApplicationContextHolder;
import io.toro.integrate.core.exception.ToroException;

import java.util.Optional;

/**
 * Fetches beans from the application context by type.
 */
final class BeanUtils2 {

    private BeanUtils2() {
    }

    /**
     * Fetch bean from application context with matching class type.
     */
    static <T> Optional<T> getBean(Class<T> clazz) throws ToroException {
        try {
            return ApplicationContextHolder.context().map(context -> context.getBean(clazz));
        } catch (RuntimeException e) {
            throw new ToroException(e);
        }
    }
}
