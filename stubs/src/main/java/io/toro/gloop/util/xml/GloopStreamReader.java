// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.util.xml;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** Streams XML (StAX) and yields one record per element whose name, local or prefixed, is listed. */
public class GloopStreamReader extends GloopCursor {

    private final Set<String> nodeNames;
    private final InputStream input;
    private final XMLStreamReader reader;

    public GloopStreamReader(List<String> xmlNodeNames, String filename, String encoding,
                             GloopExecutionContext context) throws IOException {
        this(xmlNodeNames, new FileInputStream(filename), encoding, context);
    }

    public GloopStreamReader(List<String> xmlNodeNames, InputStream inputStream, String encoding,
                             GloopExecutionContext context) {
        super("gloopXmlCursor", context);
        this.nodeNames = new HashSet<>(xmlNodeNames);
        this.input = inputStream;
        try {
            this.reader = encoding == null
                    ? GloopObjectUtils.xmlInputFactory().createXMLStreamReader(inputStream)
                    : GloopObjectUtils.xmlInputFactory().createXMLStreamReader(inputStream, encoding);
        } catch (XMLStreamException e) {
            throw new IllegalArgumentException("Cannot read the XML", e);
        }
    }

    @Override
    protected GloopModel readRecord() throws IOException {
        try {
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                    String localName = reader.getLocalName();
                    String prefix = reader.getPrefix();
                    String name = prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
                    if (nodeNames.contains(name) || nodeNames.contains(localName)) {
                        return record(name, GloopObjectUtils.readXmlElement(reader));
                    }
                }
            }
            return null;
        } catch (XMLStreamException e) {
            throw new IOException("Cannot read the XML: " + e.getMessage(), e);
        }
    }

    @Override
    protected void closeSource() throws IOException {
        try {
            reader.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        } finally {
            input.close();
        }
    }
}
