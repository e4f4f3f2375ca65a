package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class XmlMethodsTest {

    private static final String XML = "<s:Envelope xmlns:s=\"urn:soap\" id=\"7\"><s:Body><m>a</m><m>b</m>"
            + "<n xmlns=\"urn:n\">c</n><e/></s:Body></s:Envelope>";

    private static List<String> records(GloopCursor cursor) {
        List<String> found = new ArrayList<>();
        cursor.forEachRemaining(r -> found.add(r.get("nodeName") + "="
                + XmlMethods.gloopObjectToXmlString((GloopObject) r.get("cursorRecord"), false, null)));
        return found;
    }

    @Test
    void gloopObjectToXmlStringWritesTheHeaderAndDeclaresNamespacesOnce() throws Exception {
        GloopObject envelope = XmlMethods.xmlStringToGloopObject(XML);
        assertEquals("<?xml version=\"1.0\"?>" + XML.replace("<e/>", ""),
                XmlMethods.gloopObjectToXmlString(envelope, true, null));
        Map<String, String> declared = new HashMap<>(Collections.singletonMap("urn:soap", "soap"));
        assertEquals("<soap:Envelope id=\"7\"><soap:Body><m>a</m><m>b</m><n xmlns=\"urn:n\">c</n></soap:Body></soap:Envelope>",
                XmlMethods.gloopObjectToXmlString(envelope, false, declared));
        assertEquals(Collections.singletonMap("urn:soap", "soap"), declared);
        GloopObject json = JsonMethods.jsonStringToGloopObject("{\"a\":{\"b\":[1,2],\"c\":null}}");
        assertEquals("<a><b>1</b><b>2</b></a>", XmlMethods.gloopObjectToXmlString(json, false, null));
    }

    @Test
    void xmlStringStreamAndReaderGiveTheSameModel() throws Exception {
        List<GloopObject> parsed = Arrays.asList(XmlMethods.xmlStringToGloopObject(XML),
                XmlMethods.streamToGloopObject(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))),
                XmlMethods.readerToGloopObject(new StringReader(XML)));
        for (GloopObject object : parsed) {
            GloopModel envelope = (GloopModel) object;
            assertEquals("s:Envelope", envelope.getAlias());
            assertEquals("urn:soap", envelope.getNamespaceUri());
            assertEquals("7", envelope.get("@id"));
            GloopModel body = (GloopModel) envelope.get("s_Body");
            assertEquals(Arrays.asList("a", "b"), ((GloopModel) body.get("m")).getValue());
            assertEquals("c", body.get("n"));
            assertEquals("urn:n", body.getProperty("n").getNamespaceUri());
            assertEquals(null, body.get("e"));
        }
    }

    @Test
    void malformedXmlGivesSaxException() {
        assertThrows(SAXException.class, () -> XmlMethods.xmlStringToGloopObject("<a><b></a>"));
        assertThrows(SAXException.class, () -> XmlMethods.streamToGloopObject(new ByteArrayInputStream("<a/>x<".getBytes())));
        assertThrows(SAXException.class, () -> XmlMethods.readerToGloopObject(new StringReader("")));
    }

    @Test
    void writeXmlWithNullsAndWithoutNamespaces() throws Exception {
        GloopObject envelope = XmlMethods.xmlStringToGloopObject(XML);
        StringWriter writer = new StringWriter();
        XmlMethods.writeXml(writer, envelope, false, false, null, true);
        assertEquals("<s:Envelope id=\"7\"><s:Body><m>a</m><m>b</m><n>c</n><e/></s:Body></s:Envelope>", writer.toString());
        writer = new StringWriter();
        XmlMethods.writeXml(writer, JsonMethods.jsonStringToGloopObject("{\"a\":{\"b\":null,\"c\":{}}}"), true, true, null, false);
        assertEquals("<?xml version=\"1.0\"?><a></a>", writer.toString());
    }

    @Test
    void inputCursorOverAFileAndAStreamYieldsTheNamedElements(@TempDir Path dir) throws Exception {
        String xml = "<orders><order id=\"1\"><line>x</line></order><s:order xmlns:s=\"urn:s\">2</s:order>"
                + "<meta><order>3</order></meta></orders>";
        Path file = dir.resolve("big.xml");
        Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
        List<String> expected = Arrays.asList("order=<order id=\"1\"><line>x</line></order>",
                "s:order=<s:order xmlns:s=\"urn:s\">2</s:order>", "order=<order>3</order>");
        assertEquals(expected, records(XmlMethods.getInputCursorFromFile(file.toString(), "UTF-8",
                Collections.singletonList("order"), null)));
        assertEquals(expected, records(XmlMethods.getInputCursorFromInputStream(Files.newInputStream(file), null,
                Collections.singletonList("order"), null)));
        assertThrows(java.io.FileNotFoundException.class, () -> XmlMethods.getInputCursorFromFile(
                dir.resolve("none.xml").toString(), "UTF-8", Collections.singletonList("order"), null));
    }
}
