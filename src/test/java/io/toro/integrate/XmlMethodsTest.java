/*
 * Tests how XmlMethods converts between XML text and GloopObject trees, how it writes through a
 * Writer, and how its streaming cursors pick named elements out of a document. The records helper
 * drains a cursor into "nodeName=xml" strings, so a whole run can be compared with one list.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopObject;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlMethodsTest {

    private static final String XML = "<a id=\"7\"><m>x</m></a>";

    /**
     * Each cursor record holds the element name under nodeName and its subtree as a GloopObject
     * under cursorRecord; the subtree is rendered without an XML declaration.
     */
    private static List<String> records(GloopCursor cursor) {
        List<String> found = new ArrayList<>();
        cursor.forEachRemaining(r -> found.add(r.get("nodeName") + "="
                + XmlMethods.gloopObjectToXmlString((GloopObject) r.get("cursorRecord"), false, null)));
        return found;
    }

    @Test
    void xmlConvertsBothWays() throws Exception {
        // With the declaration flag true, the output starts with <?xml version="1.0"?> and has no
        // encoding. The stream and reader sources give the same tree as the string source.
        assertEquals("<?xml version=\"1.0\"?>" + XML,
                XmlMethods.gloopObjectToXmlString(XmlMethods.xmlStringToGloopObject(XML), true, null));
        assertEquals(XML, XmlMethods.gloopObjectToXmlString(XmlMethods.streamToGloopObject(
                new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))), false, null));
        assertEquals(XML, XmlMethods.gloopObjectToXmlString(XmlMethods.readerToGloopObject(new StringReader(XML)), false, null));
    }

    @Test
    void writeXmlTakesANullNamespaceMap() throws Exception {
        StringWriter writer = new StringWriter();
        // A null namespace map is accepted, and the output matches gloopObjectToXmlString with a
        // declaration.
        XmlMethods.writeXml(writer, XmlMethods.xmlStringToGloopObject(XML), true, true, null, false);
        assertEquals("<?xml version=\"1.0\"?>" + XML, writer.toString());
    }

    @Test
    void inputCursorsYieldTheNamedElements(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("big.xml");
        Files.write(file, "<orders><order id=\"1\"/><meta><order>2</order></meta></orders>".getBytes(StandardCharsets.UTF_8));
        // Elements match by name at any depth, since the second order sits inside meta. The empty
        // element comes back with an explicit end tag, not self-closed.
        List<String> expected = Arrays.asList("order=<order id=\"1\"></order>", "order=<order>2</order>");
        assertEquals(expected, records(XmlMethods.getInputCursorFromFile(file.toString(), "UTF-8",
                Collections.singletonList("order"), null)));
        // A null charset for the stream still yields the same two records.
        assertEquals(expected, records(XmlMethods.getInputCursorFromInputStream(Files.newInputStream(file), null,
                Collections.singletonList("order"), null)));
        // A missing file fails when the cursor is created.
        assertThrows(FileNotFoundException.class, () -> XmlMethods.getInputCursorFromFile(
                dir.resolve("none.xml").toString(), "UTF-8", Collections.singletonList("order"), null));
    }
}
