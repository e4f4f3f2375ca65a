/*
 * Builds the Settings object from a fixed endpoint list, an empty framework set, a login URL
 * entry, and processors taken from the @CompilerMetadata annotations of the compilers held by an
 * optional CompilerManager. Annotations are sorted by order, mapped to Processor through
 * compilerMetadataTransformer, and grouped by processor type. Subclasses can change any part by
 * overriding the protected getters.
 */
package io.toro.cde.core.settings;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;

import io.toro.cde.annotation.CompilerMetadata;
import io.toro.cde.core.common.Framework;
import io.toro.cde.core.processor.Compiler;
import io.toro.cde.core.processor.CompilerManager;
import io.toro.cde.core.processor.Processor;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SettingsRepository implements Supplier<Settings> {
    private static final Logger logger = LoggerFactory.getLogger(SettingsRepository.class);

    /**
     * When the annotation's mode is null or empty, ext is used as the mode; for example, mode ""
     * with ext "js" gives mode "js".
     */
    protected final Function<CompilerMetadata, Processor> compilerMetadataTransformer = meta -> Processor.builder()
            .language(meta.language())
            .mode(Strings.isNullOrEmpty(meta.mode()) ? meta.ext() : meta.mode())
            .ext(meta.ext())
            .type(meta.type())
            .optionTypes(ImmutableSet.copyOf(meta.optionTypes()))
            .build();

    /**
     * Sorts in ascending order; Collections.sort is stable, so compilers with equal order keep the
     * manager's iteration order.
     */
    protected final Comparator<CompilerMetadata> compilerMetadataComparator = Comparator.comparing(CompilerMetadata::order);

    protected CompilerManager compilerManager;

    @Autowired(required = false)
    public void setCompilerManager(CompilerManager compilerManager) {
        this.compilerManager = compilerManager;
    }

    @Override
    public Settings get() {
        return Settings.builder()
                .endpoints(getEndpoints())
                .processors(getCompilerMetadataMap())
                .frameworks(getFrameworks())
                .entry("loginUrl", "/login")
                .build();
    }

    protected Collection<String> getEndpoints() {
        return ImmutableSet.of("preference", "project", "page", "script", "widget", "notes");
    }

    protected Collection<Framework> getFrameworks() {
        return ImmutableSet.of();
    }

    protected Map<String, Collection<Processor>> getCompilerMetadataMap() {
        final Iterable<Processor> processors = Iterables.transform(getCompilerMetadata(), compilerMetadataTransformer);
        // Multimaps.index keeps the input order within each type, so every type's processor list
        // stays sorted by order.
        return Multimaps.index(processors, Processor::getType).asMap();
    }


    /**
     * Extracts {@link CompilerMetadata} annotation metadata for the current {@link CompilerManager}, if set.
     * The collected metadata is sorted by its order.
     *
     *
     * @return Metadata extracted from {@link Compiler}s configured at runtime.
     */
    protected List<CompilerMetadata> getCompilerMetadata() {
        // Without a manager, the processors map in the settings is empty.
        if (compilerManager == null) {
            return ImmutableList.of();
        }


        // Collect metadata
        List<CompilerMetadata> metadata = new LinkedList<>();
        for (Compiler compiler : compilerManager.getCompilers()) {
            final CompilerMetadata annotation = compiler.getClass().getAnnotation(CompilerMetadata.class);
            if (annotation == null) {
                // A compiler class without the annotation is left out of the settings and only
                // logged.
                logger.warn("Annotate your compiler '{}' with @CompilerMetadata to reflect it in settings API", compiler.getClass().getSimpleName());
                continue;
            }

            metadata.add(annotation);
        }

        Collections.sort(metadata, compilerMetadataComparator);
        return metadata;
    }
}
