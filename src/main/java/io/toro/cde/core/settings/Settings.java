package io.toro.cde.core.settings;

import io.toro.cde.core.common.Framework;
import io.toro.cde.core.processor.Processor;

import java.util.Collection;
import java.util.Map;

import lombok.Singular;
import lombok.Value;

/**
 * The editor's settings: the endpoints, processors by type, frameworks and other entries.
 */
@Value
@lombok.Builder(builderClassName = "Builder")
public class Settings {
    Collection<String> endpoints;
    Map<String, Collection<Processor>> processors;
    Collection<Framework> frameworks;
    @Singular
    Map<String, String> entries;
}
