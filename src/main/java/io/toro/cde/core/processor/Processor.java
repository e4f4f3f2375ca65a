package io.toro.cde.core.processor;

import java.util.Set;

import lombok.Value;

/**
 * A compiler as the settings API shows it.
 */
@Value
@lombok.Builder(builderClassName = "Builder")
public class Processor {
    String language;
    String mode;
    String ext;
    /**
     * The type of the output, which groups processors.
     */
    String type;
    Set<String> optionTypes;
}
