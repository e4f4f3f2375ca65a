// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.object;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.SAXException;

/**
 * Converts gloop objects from and to JSON (Jackson) and XML (the JDK's StAX). In XML, repeated
 * elements make an array, attributes are properties named {@code @name}, and the text of an element
 * that also has attributes or elements is the property {@code #text}.
 */
public final class GloopObjectUtils {

    private static final String ATTRIBUTE = "@";
    private static final String TEXT = "#text";

    private GloopObjectUtils() {
    }

    /** JSON without the root name and without null properties. */
    public static String toJson(GloopObject object) {
        return object.asJson(false, false);
    }

    private interface ParserSource {
        JsonParser open() throws IOException;
    }

    public static GloopObject readJson(String json) {
        return readJson(() -> GloopJsonOutput.mapper().getFactory().createParser(json));
    }

    public static GloopObject readJson(InputStream json) {
        return readJson(() -> GloopJsonOutput.mapper().getFactory().createParser(json));
    }

    public static GloopObject readJson(Reader json) {
        return readJson(() -> GloopJsonOutput.mapper().getFactory().createParser(json));
    }

    private static GloopObject readJson(ParserSource source) {
        try (JsonParser parser = source.open()) {
            if (parser.nextToken() == null) {
                throw new IllegalArgumentException("No JSON content to read");
            }
            Object value = readJsonValue(parser, null);
            if (parser.nextToken() != null) {
                throw new IllegalArgumentException("Unexpected JSON after the value at " + parser.getCurrentLocation());
            }
            return value instanceof GloopObject ? (GloopObject) value : new GloopObjectObject(null, value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads the value at the parser's current token: an object as a model named name, an array as
     * an array model whose items are models or plain values, anything else as a plain value.
     */
    public static Object readJsonValue(JsonParser parser, String name) throws IOException {
        switch (parser.currentToken()) {
            case START_OBJECT:
                GloopModel model = new GloopModel(name);
                while (parser.nextToken() == JsonToken.FIELD_NAME) {
                    String field = parser.getCurrentName();
                    parser.nextToken();
                    model.setProperty(field, readJsonValue(parser, field));
                }
                return model;
            case START_ARRAY:
                List<Object> items = new ArrayList<>();
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    items.add(readJsonValue(parser, name));
                }
                GloopModel array = new GloopModel(name);
                array.setArray(true);
                array.setValue(items);
                return array;
            case VALUE_STRING:
                return parser.getText();
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT:
                return parser.getNumberValue();
            case VALUE_TRUE:
            case VALUE_FALSE:
                return parser.getBooleanValue();
            case VALUE_NULL:
                return null;
            default:
                return parser.getEmbeddedObject();
        }
    }

    /** XML with namespace declarations and without null properties. A null map means none declared. */
    public static String toXml(GloopObject object, boolean insertHeader, Map declaredNamespaces) {
        StringWriter xml = new StringWriter();
        writeXml(object, xml, insertHeader, declaredNamespaces, true, false);
        return xml.toString();
    }

    /**
     * Writes the object as an element named by its alias; an unnamed model writes its properties as
     * the top elements. Below them, an empty model or null is written only when required or with includeNulls. Namespaces in declaredNamespaces (URI to prefix) are used and not declared again.
     */
    @SuppressWarnings("unchecked")
    public static void writeXml(GloopObject object, Writer writer, boolean insertHeader, Map declaredNamespaces,
                                boolean includeNamespaces, boolean includeNulls) {
        try {
            XMLStreamWriter xml = XMLOutputFactory.newFactory().createXMLStreamWriter(writer);
            if (insertHeader) {
                xml.writeStartDocument("1.0");
            }
            XmlOutput output = new XmlOutput(xml, includeNamespaces, includeNulls);
            Map<String, String> scope = declaredNamespaces == null ? new HashMap<>() : declaredNamespaces;
            // the top elements are written even when they are empty
            if (object.getAlias() != null) {
                output.write(object.getAlias(), object, object.getNamespaceUri(), true, scope);
            } else if (object instanceof GloopModel && !((GloopModel) object).isArray()) {
                for (GloopObject property : ((GloopModel) object).getGloopProperties()) {
                    output.write(property.getAlias(), property, property.getNamespaceUri(), true, scope);
                }
            } else {
                throw new IllegalArgumentException("An unnamed value has no XML element name: " + object);
            }
            xml.flush();
        } catch (XMLStreamException e) {
            throw new IllegalStateException("Cannot write XML", e);
        }
    }

    private static final class XmlOutput {
        private final XMLStreamWriter xml;
        private final boolean includeNamespaces;
        private final boolean includeNulls;

        XmlOutput(XMLStreamWriter xml, boolean includeNamespaces, boolean includeNulls) {
            this.xml = xml;
            this.includeNamespaces = includeNamespaces;
            this.includeNulls = includeNulls;
        }

        void write(String name, Object value, String namespace, boolean required, Map<String, String> scope)
                throws XMLStreamException {
            if (value instanceof GloopObject && ((GloopObject) value).getNamespaceUri() != null) {
                namespace = ((GloopObject) value).getNamespaceUri();
            }
            if (value instanceof GloopModel && ((GloopModel) value).isArray()) {
                write(name, ((GloopModel) value).getValue(), namespace, required, scope);
            } else if (value instanceof GloopModel && (!((GloopModel) value).getGloopProperties().isEmpty()
                    || ((GloopModel) value).getValue() == null)) {
                GloopModel model = (GloopModel) value;
                if (model.getValue() == null && !required && !includeNulls) {
                    return;
                }
                Map<String, String> inner = start(name, namespace, scope, false);
                writeProperties(model, inner);
                xml.writeEndElement();
            } else if (value instanceof GloopObject) {
                write(name, ((GloopObject) value).getValue(), namespace, required, scope);
            } else if (value == null) {
                if (required || includeNulls) {
                    start(name, namespace, scope, true);
                }
            } else if (value instanceof Collection || value instanceof Object[]) {
                for (Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                    write(name, item, namespace, false, scope);
                }
            } else if (value instanceof Map) {
                Map<String, String> inner = start(name, namespace, scope, false);
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    write(String.valueOf(entry.getKey()), entry.getValue(), null, false, inner);
                }
                xml.writeEndElement();
            } else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                    || value instanceof Character || value instanceof Enum) {
                start(name, namespace, scope, false);
                xml.writeCharacters(value.toString());
                xml.writeEndElement();
            } else {
                write(name, GloopJsonOutput.mapper().convertValue(value, Object.class), namespace, required, scope);
            }
        }

        /** Attributes first, then the text, then the elements. */
        void writeProperties(GloopModel model, Map<String, String> scope) throws XMLStreamException {
            List<GloopObject> properties = model.getGloopProperties();
            for (GloopObject property : properties) {
                if (property.getAlias().startsWith(ATTRIBUTE) && property.getValue() != null) {
                    xml.writeAttribute(property.getAlias().substring(1), property.getValue().toString());
                }
            }
            for (GloopObject property : properties) {
                if (property.getAlias().equals(TEXT) && property.getValue() != null) {
                    xml.writeCharacters(property.getValue().toString());
                }
            }
            for (GloopObject property : properties) {
                if (!property.getAlias().startsWith(ATTRIBUTE) && !property.getAlias().equals(TEXT)) {
                    write(property.getAlias(), property, property.getNamespaceUri(), property.isRequired(), scope);
                }
            }
        }

        /** Starts an element; declares its namespace unless it is in scope. Returns the scope inside. */
        private Map<String, String> start(String name, String namespace, Map<String, String> scope, boolean empty)
                throws XMLStreamException {
            if (namespace == null || namespace.isEmpty()) {
                if (empty) {
                    xml.writeEmptyElement(name);
                } else {
                    xml.writeStartElement(name);
                }
                return scope;
            }
            int colon = name.indexOf(':');
            String declared = scope.get(namespace);
            String prefix = declared != null ? declared : colon > 0 ? name.substring(0, colon) : "";
            String local = name.substring(colon + 1);
            if (empty) {
                xml.writeEmptyElement(prefix, local, namespace);
            } else {
                xml.writeStartElement(prefix, local, namespace);
            }
            if (declared != null || !includeNamespaces) {
                return scope;
            }
            if (prefix.isEmpty()) {
                xml.writeDefaultNamespace(namespace);
            } else {
                xml.writeNamespace(prefix, namespace);
            }
            Map<String, String> inner = new HashMap<>(scope);
            inner.put(namespace, prefix);
            return inner;
        }
    }

    public static GloopObject buildGloopObjectFromXml(String xml) throws SAXException {
        return buildGloopObjectFromXml(new StringReader(xml));
    }

    public static GloopObject buildGloopObjectFromXml(InputStream xml) throws SAXException {
        try {
            return readXmlDocument(xmlInputFactory().createXMLStreamReader(xml));
        } catch (XMLStreamException e) {
            throw new SAXException(e);
        }
    }

    public static GloopObject buildGloopObjectFromXml(Reader xml) throws SAXException {
        try {
            return readXmlDocument(xmlInputFactory().createXMLStreamReader(xml));
        } catch (XMLStreamException e) {
            throw new SAXException(e);
        }
    }

    private static GloopObject readXmlDocument(XMLStreamReader reader) throws XMLStreamException {
        while (reader.next() != XMLStreamConstants.START_ELEMENT) {
            if (reader.getEventType() == XMLStreamConstants.END_DOCUMENT) {
                throw new XMLStreamException("No root element");
            }
        }
        GloopObject root = readXmlElement(reader);
        // reading on to the end finds what is malformed after the root element
        while (reader.hasNext()) {
            reader.next();
        }
        reader.close();
        return root;
    }

    /** A factory that does not resolve external entities. */
    public static XMLInputFactory xmlInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        return factory;
    }

    /**
     * Reads the element at the reader's START_ELEMENT through its END_ELEMENT: a text-only element
     * as an object property (null when empty), any other as a model.
     */
    public static GloopObject readXmlElement(XMLStreamReader reader) throws XMLStreamException {
        String name = qualifiedName(reader.getPrefix(), reader.getLocalName());
        String namespace = reader.getNamespaceURI();
        GloopModel model = new GloopModel(name);
        int attributes = reader.getAttributeCount();
        for (int i = 0; i < attributes; i++) {
            String attribute = qualifiedName(reader.getAttributePrefix(i), reader.getAttributeLocalName(i));
            model.setProperty(ATTRIBUTE + attribute, reader.getAttributeValue(i));
        }
        boolean elements = false;
        StringBuilder text = new StringBuilder();
        for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                elements = true;
                addXmlChild(model, readXmlElement(reader));
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
                    || event == XMLStreamConstants.SPACE) {
                text.append(reader.getText());
            }
        }
        GloopObject result = model;
        if (!elements && attributes == 0) {
            result = new GloopObjectObject(name, text.length() == 0 ? null : text.toString());
        } else if (!text.toString().isBlank()) {
            model.setProperty(TEXT, text.toString().trim());
        }
        result.setNamespaceUri(namespace == null || namespace.isEmpty() ? null : namespace);
        return result;
    }

    private static String qualifiedName(String prefix, String localName) {
        return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
    }

    /** A repeated element name turns the property into an array of the elements. */
    @SuppressWarnings("unchecked")
    private static void addXmlChild(GloopModel model, GloopObject child) {
        GloopObject existing = model.getProperty(child.getName());
        if (existing == null) {
            model.addChild(child);
            return;
        }
        if (existing instanceof GloopModel && ((GloopModel) existing).isArray()) {
            ((List<Object>) existing.getValue()).add(arrayItem(child));
            return;
        }
        GloopModel array = new GloopModel(child.getAlias());
        array.setArray(true);
        array.setNamespaceUri(child.getNamespaceUri());
        array.setValue(new ArrayList<>(Arrays.asList(arrayItem(existing), arrayItem(child))));
        model.addChild(array);
    }

    private static Object arrayItem(GloopObject object) {
        return object instanceof GloopModel ? object : object.getValue();
    }
}
