// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.object.builder;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

/** Builds a model: its properties first, its type reference applied on build. */
public class GloopModelBuilder {

    private final GloopModel model;
    private String reference;

    private GloopModelBuilder(String name) {
        this.model = new GloopModel(name);
    }

    public static GloopModelBuilder New(String name) {
        return new GloopModelBuilder(name);
    }

    public GloopModelBuilder reference(String gloopTypeName) {
        this.reference = gloopTypeName;
        return this;
    }

    public GloopModelBuilder property(GloopObject property) {
        model.addChild(property);
        return this;
    }

    public GloopModel build() {
        model.setReference(reference);
        return model;
    }
}
