package io.toro.cde.core.common.base;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.InvalidPropertyException;
import org.springframework.beans.PropertyAccessException;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Function to transform to a Map all properties of a bean. If allProperties is false then should be set the particular fields
 * to include
 *
 * @param <T> the bean type
 */
public abstract class BeanMapFunction<T> implements Function<T, Map<String, Object>> {

    /**
     * Named per concrete subclass, since getClass() is evaluated on the instance, so log lines
     * show which mapper ran.
     */
    protected final Logger LOGGER = LoggerFactory.getLogger(getClass());

    protected final Set<String> includeFields;
    protected boolean allProperties = false;

    /**
     * The no-argument form exports every readable property.
     */
    public BeanMapFunction() {
        this(true);
    }

    /**
     * Leaves includeFields empty, so with false this instance always produces an empty map.
     */
    public BeanMapFunction(boolean allProperties) {
        this(ImmutableSet.of());
        this.allProperties = allProperties;
    }

    /**
     * A null set counts as empty; allProperties stays false, so only the named fields are
     * exported.
     */
    public BeanMapFunction(Set<String> includeFields) {
        this.includeFields = (includeFields == null) ? ImmutableSet.of() : includeFields;
    }

    /**
     * Field values pass through unchanged, null ones are left out (ImmutableMap rejects them); keys
     * are unique because descriptor names and Set members cannot repeat, which ImmutableMap requires
     * at build time.
     */
    @Override
    public Map<String, Object> apply(T input) {
        if (includeFields.isEmpty() && !allProperties) {
            return ImmutableMap.of();
        }

        ImmutableMap.Builder<String,Object> builder = ImmutableMap.builder();
        if (allProperties) {
            // Descriptors come from the runtime class, so subclass properties are included too.
            for (PropertyDescriptor descriptor : BeanUtils.getPropertyDescriptors(input.getClass())) {
                Method readMethod = descriptor.getReadMethod();
                if (readMethod != null) {
                    try {
                        Object val = readMethod.invoke(input);
                        if (val != null) builder.put(descriptor.getName(), val);
                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                        LOGGER.warn("Can't read getter '{}' from '{}'", descriptor.getName(), input.getClass());
                        LOGGER.debug("Reason", ex);
                    }
                }
            }
        } else {
            // Field names go through BeanWrapper, so nested paths such as "address.city" resolve.
            BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(input);
            for (String field : includeFields) {
                try {
                    Object propertyValue = bean.getPropertyValue(field);
                    if (propertyValue != null) builder.put(field, propertyValue);
                } catch (InvalidPropertyException | PropertyAccessException ex) {
                    LOGGER.warn("Can't transform property '{}' as map entry. Reason: {}", field, ex);
                }
            }
        }
        return builder.build();
    }
}
