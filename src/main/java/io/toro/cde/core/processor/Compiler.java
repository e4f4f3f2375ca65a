package io.toro.cde.core.processor;

/**
 * Compiles source text of one language, described by its
 * {@link io.toro.cde.annotation.CompilerMetadata}.
 */
public interface Compiler {

    String compile(String source);
}
