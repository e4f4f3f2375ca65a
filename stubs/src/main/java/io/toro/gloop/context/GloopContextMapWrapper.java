// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.context;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** A model's properties seen as a map (name to value), for code that takes variables as a map. */
public class GloopContextMapWrapper extends AbstractMap<String, Object> {

    private final GloopModel model;

    /** The context is the execution the variables belong to; the map reads and writes only the model. */
    public GloopContextMapWrapper(GloopExecutionContext context, GloopModel model) {
        this.model = model;
    }

    @Override
    public Object get(Object key) {
        return model.get(String.valueOf(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return model.getProperty(String.valueOf(key)) != null;
    }

    @Override
    public Object put(String key, Object value) {
        Object previous = get(key);
        model.setProperty(key, value);
        return previous;
    }

    @Override
    public Object remove(Object key) {
        Object previous = get(key);
        model.remove(String.valueOf(key));
        return previous;
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return new AbstractSet<Map.Entry<String, Object>>() {
            @Override
            public Iterator<Map.Entry<String, Object>> iterator() {
                Iterator<GloopObject> properties = model.getGloopProperties().iterator();
                return new Iterator<Map.Entry<String, Object>>() {
                    @Override
                    public boolean hasNext() {
                        return properties.hasNext();
                    }

                    @Override
                    public Map.Entry<String, Object> next() {
                        GloopObject property = properties.next();
                        return new SimpleImmutableEntry<>(property.getName(), model.get(property.getName()));
                    }
                };
            }

            @Override
            public int size() {
                return model.getGloopProperties().size();
            }
        };
    }
}
