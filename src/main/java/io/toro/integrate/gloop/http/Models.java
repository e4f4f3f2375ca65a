package io.toro.integrate.gloop.http;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

/**
 * Static helpers to read and write the Gloop models of this package.
 */
final class Models {

    /**
     * A key ending with this suffix asks for the property object itself rather than its value.
     */
    private static final String GLOOP_SUFFIX = "$Gloop";

    private Models() {
    }

    /**
     * The value of property {@code key} of the model (a child model for a model property), the
     * property object itself for a key ending with {@code $Gloop}, or null when absent.
     */
    @SuppressWarnings("unchecked")
    static <T> T getProperty(String key, GloopModel model) {
        if (key.endsWith(GLOOP_SUFFIX)) {
            return (T) model.getProperty(key.substring(0, key.length() - GLOOP_SUFFIX.length()));
        }
        return (T) model.get(key);
    }

    /**
     * Like {@link #getProperty(String, GloopModel)}, but fails when the property has no value.
     */
    static <T> T getRequiredProperty(String key, GloopModel model) {
        T value = getProperty(key, model);
        if (value == null) {
            throw new IllegalArgumentException("Missing required property '" + key + "' of '" + model.getName() + "'");
        }
        return value;
    }

    /**
     * The value of the model, or {@code fallback} when the model is null or has no value.
     */
    @SuppressWarnings("unchecked")
    static <T> T getValue(GloopModel model, T fallback) {
        if (model == null || model.getValue() == null) {
            return fallback;
        }
        return (T) model.getValue();
    }

    /**
     * The value of the model, null when the model is null or has no value.
     */
    static <T> T getValue(GloopModel model) {
        return getValue(model, null);
    }

    /**
     * Sets the default value of property {@code key} of the model.
     */
    static void setPropertyDefaultValue(GloopModel model, String key, String defaultValue) {
        GloopObject property = model.getProperty(key);
        property.setDefaultValue(defaultValue);
    }
}
