// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;

/** Builds a string property. */
public class GloopStringBuilder {

    private final String name;

    private GloopStringBuilder(String name) {
        this.name = name;
    }

    public static GloopStringBuilder New(String name) {
        return new GloopStringBuilder(name);
    }

    /** The property with the given value, which may be null. */
    public GloopObject value(String value) {
        return new GloopObjectObject(name, value);
    }
}
