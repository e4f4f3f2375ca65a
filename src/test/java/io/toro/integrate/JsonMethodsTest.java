package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import groovy.util.IndentPrinter;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonMethodsTest {

    private static final String JSON = "{\"order\":{\"id\":7,\"note\":null,\"lines\":[{\"sku\":\"a\"},{\"sku\":\"b\"}]}}";

    private static GloopModel order() {
        return (GloopModel) ((GloopModel) JsonMethods.jsonStringToGloopObject(JSON)).get("order");
    }

    private static List<String> records(GloopCursor cursor) {
        List<String> found = new ArrayList<>();
        cursor.forEachRemaining(r -> {
            Object node = r.get("cursorRecord");
            found.add(r.get("nodeName") + "=" + (node instanceof GloopObject
                    ? JsonMethods.gloopObjectToJsonString((GloopObject) node) : node));
        });
        return found;
    }

    @Test
    void gloopObjectToJsonStringAppliesRootAndNullFlags() {
        assertEquals("{\"id\":7,\"lines\":[{\"sku\":\"a\"},{\"sku\":\"b\"}]}", JsonMethods.gloopObjectToJsonString(order()));
        assertEquals("{\"order\":{\"id\":7,\"note\":null,\"lines\":[{\"sku\":\"a\"},{\"sku\":\"b\"}]}}",
                JsonMethods.gloopObjectToJsonString(order(), true, true));
        assertEquals("{\"order\":{\"id\":7,\"lines\":[{\"sku\":\"a\"},{\"sku\":\"b\"}]}}",
                JsonMethods.gloopObjectToJsonString(order(), true, false));
        assertEquals("{\"id\":7,\"note\":null,\"lines\":[{\"sku\":\"a\"},{\"sku\":\"b\"}]}",
                JsonMethods.gloopObjectToJsonString(order(), false, true));
    }

    @Test
    void jsonStringStreamAndReaderGiveTheSameModel() {
        GloopModel fromStream = (GloopModel) JsonMethods.inputStreamToGloopObject(
                new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8)));
        GloopModel fromReader = (GloopModel) JsonMethods.readerToGloopObject(new StringReader(JSON));
        for (GloopModel model : Arrays.asList(fromStream, fromReader)) {
            GloopModel order = (GloopModel) model.get("order");
            assertEquals(7, order.get("id"));
            assertEquals(2, ((List<?>) ((GloopModel) order.get("lines")).getValue()).size());
            assertEquals(JsonMethods.gloopObjectToJsonString(order()), JsonMethods.gloopObjectToJsonString(order));
        }
        assertThrows(RuntimeException.class, () -> JsonMethods.jsonStringToGloopObject("{\"a\":"));
    }

    @Test
    void writeJsonAndPrintJsonArePrettyOnlyWhenAsked() {
        StringWriter plain = new StringWriter();
        JsonMethods.writeJson(plain, order(), false, true, false);
        assertEquals("{\"order\":{\"id\":7,\"lines\":[{\"sku\":\"a\"},{\"sku\":\"b\"}]}}", plain.toString());
        StringWriter pretty = new StringWriter();
        JsonMethods.writeJson(pretty, order(), true, false, true);
        assertTrue(pretty.toString().contains("\n") && pretty.toString().contains("\"note\" : null"), pretty.toString());

        StringWriter printed = new StringWriter();
        IndentPrinter printer = new IndentPrinter(printed, "  ");
        printer.incrementIndent();
        JsonMethods.printJson(printer, order(), false, false, true);
        // lines after the first follow the printer's indent
        assertTrue(printed.toString().startsWith("{\n    \"id\" : 7,"), printed.toString());
        StringWriter flat = new StringWriter();
        JsonMethods.printJson(new IndentPrinter(flat), order(), false, true, false);
        assertEquals(plain.toString(), flat.toString());
    }

    @Test
    void inputCursorOverAFileYieldsTheNamedNodesAndArrayItems(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("big.json");
        Files.write(file, ("{\"head\":{\"n\":2},\"rows\":[{\"id\":1},{\"id\":2}],"
                + "\"tail\":{\"rows\":3}}").getBytes(StandardCharsets.UTF_8));
        GloopCursor cursor = JsonMethods.getInputCursorFromFile(file.toString(), "UTF-8", Arrays.asList("head", "rows"), null);
        assertEquals(Arrays.asList("head={\"n\":2}", "rows={\"id\":1}", "rows={\"id\":2}", "rows=3"), records(cursor));
        assertThrows(FileNotFoundException.class,
                () -> JsonMethods.getInputCursorFromFile(dir.resolve("none.json").toString(), "UTF-8", Arrays.asList("a"), null));
    }

    @Test
    void inputCursorOverAStreamYieldsRootArrayItems() throws Exception {
        GloopExecutionContext context = new GloopExecutionContext();
        GloopCursor cursor = JsonMethods.getInputCursorFromInputStream(new ByteArrayInputStream(
                "[{\"id\":1},{\"id\":2,\"tags\":[\"x\"]}]".getBytes(StandardCharsets.UTF_8)), null,
                Arrays.asList("$jsonRoot"), context);
        assertEquals(Arrays.asList("$jsonRoot={\"id\":1}", "$jsonRoot={\"id\":2,\"tags\":[\"x\"]}"), records(cursor));
        GloopCursor unread = JsonMethods.getInputCursorFromInputStream(new ByteArrayInputStream(
                "[1,2]".getBytes(StandardCharsets.UTF_8)), "UTF-8", Arrays.asList("$jsonRoot"), context);
        context.close();
        // the execution context closes the cursors opened in it
        assertFalse(unread.hasNext());
    }

    @Test
    void outputCursorWritesRecordsBetweenTheConfiguredTextAndClosesTheDestination() throws Exception {
        StringBuffer buffer = new StringBuffer();
        Closeable cursor = outputCursor(JsonMethods.openJsonOutputCursor(false, true, false, true, true, true,
                "rows", "    ", true, buffer, null));
        assertEquals("{\"rows\":[", buffer.toString());
        add(cursor, JsonMethods.jsonStringToGloopObject("{\"id\":1,\"x\":null}"));
        add(cursor, JsonMethods.jsonStringToGloopObject("{\"id\":2}"));
        cursor.close();
        assertEquals("{\"rows\":[{\"id\":1},{\"id\":2}]}", buffer.toString());

        StringWriter writer = new StringWriter() {
            boolean closed;

            @Override
            public void close() {
                closed = true;
            }

            @Override
            public String toString() {
                return closed + ":" + getBuffer();
            }
        };
        cursor = outputCursor(JsonMethods.openJsonOutputCursor(true, false, true, true, false, false,
                null, "  ", false, writer, null));
        add(cursor, JsonMethods.jsonStringToGloopObject("{\"id\":3}"));
        cursor.close();
        assertEquals("false:,[\n  {\n    \"id\" : 3\n  }", writer.toString());
    }

    private static Closeable outputCursor(GloopModel output) {
        return (Closeable) ((GloopModel) ((GloopModel) output.get("jsonCursorOutput")).get("jsonOutputCursor")).getValue();
    }

    private static void add(Closeable cursor, GloopObject record) {
        ((io.toro.gloop.JsonMethods.OutputCursor) cursor).add(record);
    }
}
