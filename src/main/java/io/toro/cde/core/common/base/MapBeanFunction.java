/*
 * Converts a map of property values into an instance of the class passed by the subclass
 * constructor, using one Jackson ObjectMapper shared by every instance.
 */
package io.toro.cde.core.common.base;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function to transform a Map to a concrete typed bean
 * @param <T> the bean type
 */
public abstract class MapBeanFunction<T> implements Function<Map<String,Object>,T> {

    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    protected static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    protected Class<T> clazz;

    protected MapBeanFunction(Class<T> clazz){
        this.clazz = Preconditions.checkNotNull(clazz,"Class can't be null");
    }

    @Override
    public T apply(Map<String, Object> input) {
        // A null or empty map yields null, not a bean with default values.
        if (input==null || input.isEmpty()) return null;
        if (OBJECT_MAPPER == null){
            throw new UnsupportedOperationException("No ObjectMapper found, can't transform map to "+clazz);
        }
        // convertValue matches map keys to bean properties, so {"name": "x"} fills name. Keys with
        // no matching property make Jackson fail by default, surfacing as
        // IllegalArgumentException.
        return OBJECT_MAPPER.convertValue(input, clazz);
    }
}
