/*
 * Base class for JPA attribute converters that store a value as JSON bytes and read it back, using
 * one shared Jackson mapper that leaves null properties out. Subclasses pick the target type
 * through exactly one of two constructors, a plain class or a TypeReference for generic types. A
 * null attribute is stored as an empty byte array, and null or empty column data reads back as
 * null, so the two map to each other.
 */
package io.toro.cde.core.common;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.IOException;

import javax.persistence.AttributeConverter;

/**
 * Converts entity attributes to and from {@code byte[]} aka JSON stored in DB.
 *
 * State-less and Threadsafe.
 */
public abstract class JsonBytesAttributeConverter<X> implements AttributeConverter<X, byte[]> {

    /**
     * With NON_NULL, null properties are omitted from the stored JSON, so on reading they keep
     * whatever value the target type starts with.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private final Class<? extends X> actualClass;

    private final TypeReference<? extends X> typeReference;

    private JsonBytesAttributeConverter(final Class<? extends X> actualClass,
                                        final TypeReference<? extends X> typeReference) {
        // The exclusive or passes only when exactly one argument is non-null; both or neither
        // throw IllegalArgumentException, and only the two protected constructors reach this one.
        Preconditions.checkArgument((typeReference != null) ^ (actualClass != null),
            "Must set typeReference or actualClass"
        );
        this.typeReference = typeReference;
        this.actualClass = actualClass;
    }

    protected JsonBytesAttributeConverter(final Class<? extends X> actualClass) {
        this(actualClass, null);
    }

    protected JsonBytesAttributeConverter(final TypeReference<? extends X> typeReference) {
        this(null, typeReference);
    }

    @Override
    public byte[] convertToDatabaseColumn(X attribute) {
        byte[] converted = new byte[0];

        if (attribute != null) {
            try {
                converted = OBJECT_MAPPER.writeValueAsBytes(attribute);
            } catch (JsonProcessingException ex) {
                // Throwables.propagate wraps the checked exception in a RuntimeException and
                // throws it; the throw keyword is there for the compiler.
                throw Throwables.propagate(ex);
            }
        }

        return converted;
    }

    @Override
    public X convertToEntityAttribute(byte[] dbData) {
        X converted = null;

        if (dbData != null && dbData.length != 0) {
            try {
                // actualClass is tried first; since the constructor allows only one of the two to
                // be set, the AssertionError branch is not reached after a successful
                // construction.
                if (actualClass != null) {
                    converted = OBJECT_MAPPER.readValue(dbData, actualClass);
                } else {
                    if (typeReference != null) {
                        converted = OBJECT_MAPPER.readValue(dbData, typeReference);
                    } else {
                        throw new AssertionError("Neither 'typeReference' nor 'actualClass' was set");
                    }
                }
            } catch (IOException ex) {
                throw Throwables.propagate(ex);
            }
        }

        return converted;
    }
}
