/*
 * Builds a single ObjectMapper when the class loads and hands that same instance to every caller
 * of getMapper, so any setting a caller changes on it applies to all other callers.
 */
package io.toro.integrate.core.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

/**
 * The ObjectMapper shared by the program's JSON conversions.
 */
public final class ESBJacksonProvider {

    /**
     * Reads JAXB annotations as well as Jackson's; unknown JSON properties are ignored instead of
     * failing, and beans with no properties serialize without an exception.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JaxbAnnotationModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private ESBJacksonProvider() {
    }

    public static ObjectMapper getMapper() {
        return MAPPER;
    }
}
