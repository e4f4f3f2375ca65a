/*
 * Supplies the first ObjectMapper bean found in the globally held application context or its
 * ancestors, falling back to a new default ObjectMapper when no context is held or no mapper bean
 * exists. Each call repeats the lookup, and nothing is cached.
 */
package io.toro.cde.core.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import io.toro.integrate.context.ApplicationContextHolder;

import java.util.Map;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;

public final class ObjectMapperSupplier implements Supplier<ObjectMapper> {
    @Override
    public ObjectMapper get() {
        Map<String, ObjectMapper> objectMappers = ImmutableMap.of();
        if (ApplicationContextHolder.context().isPresent()) {
            final ApplicationContext context = ApplicationContextHolder.context().get();
            objectMappers = BeanFactoryUtils.beansOfTypeIncludingAncestors(context, ObjectMapper.class
            );
        }
        // The fallback mapper is created on every call, even when a bean is returned; with several
        // beans, the map's iteration order decides which comes first.
        return Iterables.getFirst(objectMappers.values(), new ObjectMapper());
    }
}
