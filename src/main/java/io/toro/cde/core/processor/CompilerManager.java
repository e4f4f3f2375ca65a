/*
 * Keeps an unmodifiable copy of the given compilers and finds the one for a language by reading
 * the CompilerMetadata annotation on each compiler, in list order.
 */
package io.toro.cde.core.processor;

import com.google.common.collect.ImmutableList;

import io.toro.cde.annotation.CompilerMetadata;

import java.util.List;
import java.util.Optional;

/**
 * Holds the compilers configured at runtime.
 */
public class CompilerManager {

    private final List<Compiler> compilers;

    public CompilerManager(List<? extends Compiler> compilers) {
        this.compilers = ImmutableList.copyOf(compilers);
    }

    public Iterable<? extends Compiler> getCompilers() {
        return compilers;
    }

    /**
     * @return the first compiler whose {@link CompilerMetadata} names the language
     */
    public Optional<Compiler> getCompiler(String language) {
        return compilers.stream()
                .filter(compiler -> {
                    // The annotation is read from the compiler's runtime class. A compiler without
                    // it never matches, and when two name the same language the earlier one in the
                    // list wins.
                    final CompilerMetadata metadata = compiler.getClass().getAnnotation(CompilerMetadata.class);
                    return metadata != null && metadata.language().equals(language);
                })
                .findFirst();
    }
}
