/*
 * Maps any Map to flat XML with XStream: marshal writes one element per entry, and unmarshal reads
 * each child element back as a string entry, in document order.
 */
package io.toro.integrate.core.xml.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes a map as one child element per entry, named after the key, and reads it back.
 */
public class MapEntryConverter implements Converter {

    @Override
    public boolean canConvert(Class type) {
        // A null type is refused; any Map implementation is accepted.
        return type != null && Map.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
            // Keys and values are written as their String.valueOf text, so {a=1} becomes an
            // element a with text 1; a null value leaves the element empty.
            writer.startNode(String.valueOf(entry.getKey()));
            if (entry.getValue() != null) {
                writer.setValue(String.valueOf(entry.getValue()));
            }
            writer.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Whatever the written map held, the result is a LinkedHashMap of strings; a repeated
        // element name keeps its last value.
        Map<String, String> map = new LinkedHashMap<>();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            map.put(reader.getNodeName(), reader.getValue());
            reader.moveUp();
        }
        return map;
    }
}
