// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.object.property;

/** A property of Gloop type object: a name and any value (strings and numbers too). */
public class GloopObjectObject extends GloopObject {

    public GloopObjectObject(String name, Object value) {
        super(name);
        setValue(value);
    }
}
