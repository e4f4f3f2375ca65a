// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.object;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import groovy.util.IndentPrinter;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** Writes gloop objects as JSON, through Jackson. */
public final class GloopJsonOutput {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
            .registerModule(new SimpleModule().addSerializer(GloopObject.class, new JsonSerializer<GloopObject>() {
                @Override
                public void serialize(GloopObject value, JsonGenerator generator, SerializerProvider provider)
                        throws IOException {
                    writeValue(generator, value, false, newSeenSet());
                }
            }));

    private GloopJsonOutput() {
    }

    /** The mapper used for beans; it writes gloop objects found inside them as they are written here. */
    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /**
     * Prints the object's JSON to the printer. With pretty, the lines after the first are indented
     * at the printer's level. seen holds the models being written, to stop at a cycle.
     */
    public static void asJson(GloopObject object, IndentPrinter printer, boolean includeRoot, boolean includeNulls,
                              Set<Object> seen, boolean pretty) {
        StringWriter json = new StringWriter();
        write(object, json, pretty, includeNulls, includeRoot, seen);
        String[] lines = json.toString().split("\\R");
        printer.print(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            printer.println();
            printer.printIndent();
            printer.print(lines[i]);
        }
        printer.flush();
    }

    public static void write(GloopObject object, Writer writer, boolean pretty, boolean includeNulls,
                             boolean includeRoot) {
        write(object, writer, pretty, includeNulls, includeRoot, newSeenSet());
    }

    private static void write(GloopObject object, Writer writer, boolean pretty, boolean includeNulls,
                              boolean includeRoot, Set<Object> seen) {
        try (JsonGenerator generator = MAPPER.getFactory().createGenerator(writer)) {
            if (pretty) {
                generator.useDefaultPrettyPrinter();
            }
            boolean root = includeRoot && object.getAlias() != null;
            if (root) {
                generator.writeStartObject();
                generator.writeFieldName(object.getAlias());
            }
            writeValue(generator, object, includeNulls, seen);
            if (root) {
                generator.writeEndObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes any value: a model as an object (or an array when it is one), another gloop object as
     * its value, maps and iterables member by member, anything else through Jackson.
     */
    public static void writeValue(JsonGenerator generator, Object value, boolean includeNulls, Set<Object> seen)
            throws IOException {
        if (value instanceof GloopModel) {
            GloopModel model = (GloopModel) value;
            if (!seen.add(model)) {
                throw new IllegalArgumentException("Cannot write the cyclic model '" + model.getAlias() + "' as JSON");
            }
            if (model.isArray() || model.getGloopProperties().isEmpty() && model.getValue() != null) {
                writeValue(generator, model.getValue(), includeNulls, seen);
            } else {
                generator.writeStartObject();
                for (GloopObject property : model.getGloopProperties()) {
                    Object propertyValue = property instanceof GloopModel && !((GloopModel) property).isArray()
                            ? property : property.getValue();
                    if (propertyValue != null || includeNulls) {
                        generator.writeFieldName(property.getAlias());
                        writeValue(generator, propertyValue, includeNulls, seen);
                    }
                }
                generator.writeEndObject();
            }
            seen.remove(model);
        } else if (value instanceof GloopObject) {
            writeValue(generator, ((GloopObject) value).getValue(), includeNulls, seen);
        } else if (value instanceof Map) {
            generator.writeStartObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() != null || includeNulls) {
                    generator.writeFieldName(String.valueOf(entry.getKey()));
                    writeValue(generator, entry.getValue(), includeNulls, seen);
                }
            }
            generator.writeEndObject();
        } else if (value instanceof Collection || value instanceof Object[]) {
            generator.writeStartArray();
            for (Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                writeValue(generator, item, includeNulls, seen);
            }
            generator.writeEndArray();
        } else {
            generator.writeObject(value);
        }
    }

    private static Set<Object> newSeenSet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }
}
