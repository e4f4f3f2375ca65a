/*
 * Jackson serializer for Widget that normalises a widget before writing it. File entries are
 * reordered so known languages come first, and when enabled, compiled output from a
 * CompilerManager is stored on the widget. The actual field writing is delegated to a plain bean
 * serializer that is built once and cached. Serialization changes the widget it is given, because
 * both steps go through its setters. afterPropertiesSet requires a CompilerManager even when
 * compilation is disabled.
 */
package io.toro.cde.core.widget;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.SimpleType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.toro.cde.core.CdeModel;
import io.toro.cde.core.processor.CompilerManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class WidgetStdSerializer extends StdSerializer<Widget> implements InitializingBean {
    private static final long serialVersionUID = 5873018605655009642L;

    private static final Log LOG = LogFactory.getLog(WidgetStdSerializer.class);

    /**
     * Reference to the compiled serializer - used to delegate to the pre-defined bean serializer functionality
     */
    private final AtomicReference<JsonSerializer<Object>> jsonSerializer = new AtomicReference<>();

    /**
     * CompilerManager that is used to run compilation of source before serialization
     */
    private CompilerManager compilerManager;

    /**
     * Enable / disable configuration for on-the-fly compilation of source
     */
    private boolean enabled = false;

    /**
     * Registers Widget as the handled type with StdSerializer.
     */
    public WidgetStdSerializer() {
        super(Widget.class);
    }

    @Override
    public void serialize(final Widget value, final JsonGenerator gen,
                          final SerializerProvider provider)
            throws IOException {
        // re-write files so that they are serialized in the same order
        value.setFiles(sortFileEntries(value.getFiles()));

        // Compiled output is recomputed on every serialization while enabled. With enabled false,
        // the default, any compiled values already on the widget are written as they are.
        if (enabled) {
            final Map<String, String> compiledValues = value.getCompiled(compilerManager);
            value.setCompiled(compiledValues);
        }

        // delegate to the pre-compiled bean-serializer
        initializeOrGetSerializer(provider).serialize(value, gen, provider);
    }

    @Override
    public void serializeWithType(final Widget value, final JsonGenerator gen,
                                  final SerializerProvider serializers,
                                  final TypeSerializer typeSer)
            throws IOException {
        // The type serializer is not used, so the output is identical to serialize and carries no
        // type id.
        serialize(value, gen, serializers);
    }

    @Autowired
    public void setCompilerManager(final CompilerManager compilerManager) {
        this.compilerManager = compilerManager;
    }

    /**
     * Off by default; only this setter turns compilation on.
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Checked regardless of enabled, so the bean cannot start without a CompilerManager.
        Preconditions.checkState(compilerManager != null, "CompilerManager must be set");
    }

    /**
     * Builds the bean serializer from BeanSerializerFactory instead of asking the provider, which
     * could hand back this serializer for Widget and recurse. The first call builds it and later
     * calls reuse it. Concurrent first calls may each build one, and whichever set runs last is
     * kept.
     */
    protected JsonSerializer<Object> initializeOrGetSerializer(final SerializerProvider provider) throws JsonMappingException {
        JsonSerializer<Object> serializer = jsonSerializer.get();
        if (serializer == null) {
            serializer = BeanSerializerFactory.instance.createSerializer(provider,
                    SimpleType.construct(Widget.class));
            jsonSerializer.set(serializer);
        }

        return serializer;
    }

    @VisibleForTesting
    Map<String, CdeModel.File> sortFileEntries(final Map<String, CdeModel.File> fileEntries) {
        // Null files become an empty immutable map, which serialize then stores on the widget.
        if (fileEntries == null) {
            return ImmutableMap.of();
        }

        // Copy so the removals below leave the caller's map untouched.
        final Map<String, CdeModel.File> toSort = new HashMap<>(fileEntries);
        final Map<String, CdeModel.File> sortedFileEntries = new LinkedHashMap<>();

        // The four language keys that are present are put first in enum order. For example,
        // {x=y, markdown=m, css=c} becomes css=c, markdown=m, x=y. Any remaining keys follow in
        // HashMap order.
        for (final Language lang : Language.values()) {
            final CdeModel.File file = toSort.remove(lang.getKey());
            if (file != null) {
                sortedFileEntries.put(lang.getKey(), file);
            }
        }

        // add the rest in
        sortedFileEntries.putAll(toSort);
        // LinkedHashMap keeps this insertion order when iterated.
        return sortedFileEntries;
    }

    /**
     * Declaration order sets which file keys go first. Keys are compared exactly, so a key like
     * Html falls among the remaining entries.
     */
    private enum Language {
        HTML("html"),
        CSS("css"),
        JAVASCRIPT("javascript"),
        MARKDOWN("markdown");

        private final String key;

        private Language(final String key) {
            this.key = key;
        }

        private String getKey() {
            return key;
        }
    }
}
