package io.toro.integrate.gloop.http;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tracking metadata of an HTTP call, for the tracker engine: the properties of the trackable
 * model, kept in the call's HTTP context under {@link #CONTEXT_ATTRIBUTE}.
 */
public final class Trackable {

    public static final String CONTEXT_ATTRIBUTE = "io.toro.integrate.tracker.Trackable";

    private final Map<String, Object> data;

    private Trackable(GloopModel model) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (GloopObject property : model.getGloopProperties()) {
            if (property.getValue() != null) {
                values.put(property.getAlias(), property.getValue());
            }
        }
        this.data = Collections.unmodifiableMap(values);
    }

    /**
     * Null for a null model: nothing to track.
     */
    public static Trackable fromModel(GloopModel model) {
        return model == null ? null : new Trackable(model);
    }

    public Map<String, Object> getData() {
        return data;
    }
}
