// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.object.property;

import io.toro.gloop.object.GloopJsonOutput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A model: ordered child properties, an optional reference to a named Gloop type, and flags. Its
 * value is a bean, or a list when it is an array.
 */
public class GloopModel extends GloopObject {

    private final Map<String, GloopObject> properties = new LinkedHashMap<>();
    private String reference;
    private boolean array;
    private boolean allowExtraProperties;

    public GloopModel(String name) {
        super(name);
    }

    public GloopModel(String name, boolean allowExtraProperties) {
        super(name);
        this.allowExtraProperties = allowExtraProperties;
    }

    public GloopModel(String name, List<? extends GloopObject> value) {
        super(name);
        setValue(value);
    }

    public GloopModel(String name, Collection<? extends GloopObject> properties, boolean allowExtraProperties) {
        this(name, allowExtraProperties);
        properties.forEach(this::putProperty);
    }

    /** A child model itself, the value of any other child, or null when there is no such child. */
    public Object get(String key) {
        GloopObject property = getProperty(key);
        if (property == null) {
            return null;
        }
        return property instanceof GloopModel ? property : property.getValue();
    }

    /** The child under the name or its safe form. */
    public GloopObject getProperty(String key) {
        return properties.get(safeName(key));
    }

    /**
     * Sets or replaces a child. A gloop object named otherwise is held by an object property named
     * key; a list, array or map becomes a model; a declared model child takes a bean or list as its value.
     */
    public void setProperty(String key, Object value) {
        String name = safeName(key);
        GloopObject existing = properties.get(name);
        if (value instanceof GloopObject) {
            GloopObject object = (GloopObject) value;
            properties.put(name, name.equals(object.getName()) ? object : new GloopObjectObject(key, object));
        } else if (existing instanceof GloopModel && value != null && !isScalar(value)) {
            existing.setValue(value);
        } else if (value instanceof Map || value instanceof Collection || value instanceof Object[]) {
            GloopModel model = new GloopModel(key);
            model.setArray(!(value instanceof Map));
            model.setValue(value);
            properties.put(name, model);
        } else if (existing != null && !(existing instanceof GloopModel)) {
            existing.setValue(value);
        } else {
            properties.put(name, new GloopObjectObject(key, value));
        }
    }

    private static boolean isScalar(Object value) {
        return value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum;
    }

    /**
     * The list of an array, else the bean held; without one, the model itself when any child has a
     * value, else null.
     */
    @Override
    public Object getValue() {
        Object held = super.getValue();
        if (held != null || array) {
            return held;
        }
        for (GloopObject property : properties.values()) {
            if (property.getValue() != null) {
                return this;
            }
        }
        return null;
    }

    /** The held object if it is a T, else this model converted to a T. */
    public <T> T getValue(Class<T> type) {
        Object held = super.getValue();
        if (type.isInstance(held)) {
            return type.cast(held);
        }
        return GloopJsonOutput.mapper().convertValue(this, type);
    }

    /** Takes a bean, a list or array (kept as a list), or a map (whose entries become the children). */
    @Override
    public void setValue(Object value) {
        if (value instanceof Object[]) {
            value = new ArrayList<>(Arrays.asList((Object[]) value));
        } else if (value instanceof Collection && !(value instanceof List)) {
            value = new ArrayList<>((Collection<?>) value);
        } else if (value instanceof Map && !array) {
            properties.clear();
            ((Map<?, ?>) value).forEach((k, v) -> setProperty(String.valueOf(k), v));
            value = null;
        }
        super.setValue(value);
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setAllowExtraProperties(boolean allowExtraProperties) {
        this.allowExtraProperties = allowExtraProperties;
    }

    public List<GloopObject> getGloopProperties() {
        return new ArrayList<>(properties.values());
    }

    public void addProperties(Collection<? extends GloopObject> properties) {
        properties.forEach(this::addChild);
    }

    /**
     * Adds a child under its own name. A model of a referenced type takes a property it does not
     * have yet only while extra properties are allowed.
     */
    public void addChild(GloopObject child) {
        if (reference != null && !allowExtraProperties && !properties.containsKey(child.getName())) {
            throw new IllegalStateException("Model '" + getAlias() + "' of type " + reference
                    + " does not allow the extra property '" + child.getAlias() + "'");
        }
        putProperty(child);
    }

    void putProperty(GloopObject child) {
        properties.put(child.getName(), child);
    }

    public void remove(String key) {
        properties.remove(safeName(key));
    }
}
