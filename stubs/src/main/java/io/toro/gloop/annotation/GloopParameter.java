// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a service's input (on a parameter) or output (on a method). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface GloopParameter {
    String name() default "";
    String value() default "";
    boolean allowNull() default true;
    String defaultValue() default "";
    String[] choices() default {};
    boolean allowOtherValues() default false;
    boolean allowExtraProperties() default false;
}
