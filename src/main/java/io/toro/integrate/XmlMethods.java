/*
 * Exposes static XML helpers as Gloop services, and keeps no state of its own. Each method
 * forwards to GloopObjectUtils, to a GloopObject's own asXml, or to a new GloopStreamReader.
 * Conversions run both ways: from a GloopObject to XML text or a Writer, and from an XML string,
 * stream or reader back to a GloopObject. The two cursor methods instead return a
 * GloopStreamReader that walks a large document element by element, looking for the element names
 * listed in xmlNodeNames. The annotations hold the descriptions and defaults that Gloop attaches
 * to each service and its parameters.
 */
package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.util.xml.GloopStreamReader;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class XmlMethods {
    /**
     * The method-level GloopParameter names and describes the returned string. insertHeader
     * defaults to true here, unlike writeXml, where it defaults to false.
     */
    @GloopParameter(
            name = "gloopXml",
            value = "The XML string"
    )
    @GloopComment("Convert a gloop object to xml")
    public static String gloopObjectToXmlString(@GloopParameter(
            "the object to marshall"
    ) GloopObject gloopObject,
                                                @GloopParameter(
                                                        value = "flag stating whether to include the &lt;? xml version=\"1.0\"?&gt; header", defaultValue = "true"
                                                ) boolean insertHeader,
                                                @GloopParameter(
                                                        "map of pre-declared namespaces already declared (if any). The key should contain the\n" +
                                                                "                          namespace URIs, and the values should contain their prefixes"
                                                ) Map declaredNamespaces) {
        // declaredNamespaces is passed on exactly as given, null included; writeXml below swaps a
        // null map for an empty one before marshalling.
        return GloopObjectUtils.toXml(gloopObject, insertHeader, declaredNamespaces);
    }

    @GloopParameter(
            "A gloop object"
    )
    @GloopComment(
            "Converts an XML string to a gloop object"
    )
    public static GloopObject xmlStringToGloopObject(@GloopParameter(
            "the XML to convert"
    ) String xmlString) throws SAXException {
        // A parse failure surfaces as the declared SAXException. The String, InputStream and
        // Reader variants differ only in which buildGloopObjectFromXml overload they call.
        return GloopObjectUtils.buildGloopObjectFromXml(xmlString);
    }

    @GloopParameter(
            "A gloop object"
    )
    @GloopComment(
            "Converts an input stream containing XML to a gloop object"
    )
    public static GloopObject streamToGloopObject(@GloopParameter(
            "the input stream containing the xml"
    ) InputStream xmlString) throws SAXException {
        return GloopObjectUtils.buildGloopObjectFromXml(xmlString);
    }

    @GloopParameter(
            "A gloop object"
    )
    @GloopComment(
            "Converts a reader containing XML to a gloop object"
    )
    public static GloopObject readerToGloopObject(@GloopParameter(
            "the reader containing the xml"
    ) Reader xmlString) throws SAXException {
        return GloopObjectUtils.buildGloopObjectFromXml(xmlString);
    }

    /**
     * Unlike gloopObjectToXmlString, this writes the XML straight into the caller's writer. It
     * adds two more switches: namespace declarations, on by default, and empty elements for
     * null-valued properties, off by default.
     */
    @GloopComment(
            "Marshalls the given gloop object to a writer"
    )
    public static void writeXml(
            @GloopParameter(
                    value = "The writer to write the XML to",
                    allowNull = false
            ) Writer writer,
            @GloopParameter(
                    value = "The gloop object to marshall",
                    allowNull = false
            ) GloopObject gloopObject,
            @GloopParameter(
                    value = "flag stating whether to include the &lt;? xml version=\"1.0\"?&gt; header",
                    defaultValue = "false"
            ) boolean insertHeader,
            @GloopParameter(
                    value = "A flag stating whether to include namespace declarations",
                    defaultValue = "true"
            ) boolean includeNamespaces,
            @GloopParameter(
                    "map of pre-declared namespaces already declared (if any). The key should contain the\n" +
                            "                          namespace URIs, and the values should contain their prefixes"
            )
                    Map declaredNamespaces,
            @GloopParameter(
                    value = "A flag stating whether to include empty elements for properties that have a null value",
                    defaultValue = "false"
            ) boolean includeNulls) {
        // A null declaredNamespaces becomes a fresh empty map, so asXml always receives a map; a
        // map supplied by the caller reaches asXml as that same instance.
        if (declaredNamespaces == null)
            declaredNamespaces = new HashMap<>();
        // The argument order differs from this method's parameter order: includeNamespaces follows
        // declaredNamespaces, and includeNulls comes last.
        gloopObject.asXml(writer, insertHeader, declaredNamespaces, includeNamespaces, includeNulls);
    }

    /**
     * Returns a cursor rather than a fully built object, so a large file can be read record by
     * record. For each hit, the declared output shape gives the matched nodeName and its
     * cursorRecord object.
     */
    @GloopParameter(
            "An input cursor that will iterate over all elements found in the XML where the element names are in\n" +
                    "the xmlNodeNames parameter"
    )
    @GloopComment(
            "Opens an input cursor used to read from large XML files"
    )
    @GloopObjectParameter(
            "gloopXmlCursor{\n" +
                    "  gloopXmlCursor[]{\n" +
                    "    nodeName\n" +
                    "    cursorRecord:object\n" +
                    "  }\n" +
                    "}"
    )
    public static GloopCursor getInputCursorFromFile(
            @GloopParameter(
                    "The name of the file containing the XML"
            ) String filename,
            @GloopParameter(
                    value = "The enoding of the XML",
                    defaultValue = "UTF-8"
            ) String encoding,
            @GloopParameter(
                    "the element names the cursor should be seeking to"
            ) List<String> xmlNodeNames,
            @GloopParameter(
                    "The Gloop Execution Context, Gloop maps this automatically"
            ) GloopExecutionContext context) {
        // Any Throwable raised while building the reader, checked ones included, is rethrown
        // unchanged through rethrow. The method therefore needs no throws clause, and callers see
        // the original exception type.
        try {
            return new GloopStreamReader(xmlNodeNames, filename, encoding, context);
        } catch (Throwable e) {
            // rethrow never returns, because it throws the same object itself; the throw keyword
            // here only lets the compiler see that the method ends.
            throw rethrow(e);
        }
    }

    @GloopParameter(
            "An input cursor that will iterate over all elements found in the XML where the element names are in\n" +
                    "the xmlNodeNames parameter"
    )
    @GloopComment(
            "Opens an input cursor used to read from large XML files"
    )
    @GloopObjectParameter(
            "gloopXmlCursor{\n" +
                    "  gloopXmlCursor[]{\n" +
                    "    nodeName\n" +
                    "    cursorRecord:object\n" +
                    "  }\n" +
                    "}"
    )
    public static GloopCursor getInputCursorFromInputStream(
            @GloopParameter(
                    "The input stream containing the XML"
            ) InputStream inputStream,
            @GloopParameter(
                    value = "The enoding of the XML",
                    defaultValue = "UTF-8"
            ) String encoding,
            @GloopParameter(
                    "the element names the cursor should be seeking to"
            ) List<String> xmlNodeNames,
            @GloopParameter(
                    "The Gloop Execution Context, Gloop maps this automatically"
            ) GloopExecutionContext context) {
        // Builds the same kind of reader as the file variant, from the caller's stream. Exceptions
        // from this constructor propagate as they are, without going through rethrow.
        return new GloopStreamReader(xmlNodeNames, inputStream, encoding, context);
    }

    // Rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T)thrown; }
}
