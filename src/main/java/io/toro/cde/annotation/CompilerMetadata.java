package io.toro.cde.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a {@link io.toro.cde.core.processor.Compiler} for the settings API.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface CompilerMetadata {

    /**
     * The source language, also the key of the widget file it compiles, e.g. "markdown".
     */
    String language();

    /**
     * The editor mode; empty means the extension.
     */
    String mode() default "";

    String ext();

    /**
     * The type of the output, e.g. "html".
     */
    String type();

    String[] optionTypes() default {};

    /**
     * Lower values come first.
     */
    int order() default 0;
}
