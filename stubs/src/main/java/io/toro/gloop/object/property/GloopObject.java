// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.object.property;

import io.toro.gloop.object.GloopJsonOutput;
import io.toro.gloop.object.GloopObjectUtils;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * A named node with a value. The name is an identifier-safe form of the alias (the original name):
 * {@code soapenv:Header} is reachable as {@code soapenv_Header}.
 */
public abstract class GloopObject {

    private String name;
    private String alias;
    private Object value;
    private Object defaultValue;
    private String namespaceUri;
    private boolean required;

    protected GloopObject(String name) {
        setName(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.alias = name;
        this.name = safeName(name);
    }

    public String getAlias() {
        return alias;
    }

    /** The value, or the default value when none is set. */
    public Object getValue() {
        return value != null ? value : defaultValue;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    public void setNamespaceUri(String namespaceUri) {
        this.namespaceUri = namespaceUri;
    }

    public boolean isRequired() {
        return required;
    }

    /** A required element is written to XML even when it is empty. */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /** Replaces each character that may not appear in a Java identifier with '_'. */
    public static String safeName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i == 0 && !Character.isJavaIdentifierStart(c)) {
                // a leading digit is kept behind an underscore
                safe.append(Character.isJavaIdentifierPart(c) ? "_" + c : "_");
            } else {
                safe.append(Character.isJavaIdentifierPart(c) ? c : '_');
            }
        }
        return safe.length() == 0 ? "_" : safe.toString();
    }

    /**
     * Parses a Gloop doc into an empty instance of its schema: one entry per line, {@code name{ }}
     * for models, {@code #type} for a reference, {@code []} for arrays, {@code name:type:comment}
     * for fields.
     */
    public static GloopObject fromGloopDoc(String doc) {
        Deque<GloopModel> open = new ArrayDeque<>();
        GloopObject root = null;
        for (String line : doc.replace("{", "{\n").replace("}", "\n}\n").split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("}")) {
                if (open.isEmpty()) {
                    throw new IllegalArgumentException("Unbalanced '}' in gloop doc: " + doc);
                }
                open.pop();
                continue;
            }
            boolean model = line.endsWith("{");
            String head = (model ? line.substring(0, line.length() - 1) : line).split(":", -1)[0].trim();
            boolean array = head.contains("[]");
            head = head.replace("[]", "").replace("*", "");
            String reference = null;
            int hash = head.indexOf('#');
            if (hash >= 0) {
                reference = head.substring(hash + 1);
                head = head.substring(0, hash);
            }
            GloopObject property;
            if (model) {
                GloopModel child = new GloopModel(head);
                child.setArray(array);
                child.setReference(reference);
                property = child;
            } else {
                property = new GloopObjectObject(head, null);
            }
            if (open.isEmpty()) {
                if (root != null) {
                    throw new IllegalArgumentException("A gloop doc has one root: " + doc);
                }
                root = property;
            } else {
                open.peek().putProperty(property);
            }
            if (model) {
                open.push((GloopModel) property);
            }
        }
        if (root == null || !open.isEmpty()) {
            throw new IllegalArgumentException("Incomplete gloop doc: " + doc);
        }
        return root;
    }

    public static GloopObject fromJson(String json) {
        return GloopObjectUtils.readJson(json);
    }

    public static GloopObject fromJson(InputStream json) {
        return GloopObjectUtils.readJson(json);
    }

    public static GloopObject fromJson(Reader json) {
        return GloopObjectUtils.readJson(json);
    }

    public String asJson(boolean includeNulls, boolean includeRoot) {
        StringWriter out = new StringWriter();
        asJson(out, false, includeNulls, includeRoot);
        return out.toString();
    }

    public void asJson(Writer writer, boolean pretty, boolean includeNulls, boolean includeRoot) {
        GloopJsonOutput.write(this, writer, pretty, includeNulls, includeRoot);
    }

    /**
     * Writes this object as XML. declaredNamespaces maps the URIs already declared to their
     * prefixes; those are not declared again.
     */
    public void asXml(Writer writer, boolean insertHeader, Map declaredNamespaces, boolean includeNamespaces,
                      boolean includeNulls) {
        GloopObjectUtils.writeXml(this, writer, insertHeader, declaredNamespaces, includeNamespaces, includeNulls);
    }

    @Override
    public String toString() {
        return asJson(false, true);
    }
}
