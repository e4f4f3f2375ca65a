// Stand-in for the documentation tooling (outside code that cannot be had here): only what this project calls.
package io.toro.ast.docs.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose services are documented from the given classes. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoDocs {
    Class<?>[] classes() default {};
}
