/*
 * Checks the JSON helpers of JsonMethods on one small document and on cursors. It covers parsing
 * strings, streams and readers into Gloop models, writing with option flags, input cursors that
 * yield named nodes, and an output cursor that writes into a buffer.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import groovy.util.IndentPrinter;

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

    private static final String JSON = "{\"order\":{\"id\":7,\"note\":null}}";

    private static GloopModel order() {
        // Parses JSON and returns the inner order model, which holds id 7 and a null note.
        return (GloopModel) ((GloopModel) JsonMethods.jsonStringToGloopObject(JSON)).get("order");
    }

    /**
     * Drains a cursor into nodeName=json strings, such as rows={"id":1}, so records compare as
     * plain text.
     */
    private static List<String> records(GloopCursor cursor) {
        List<String> found = new ArrayList<>();
        cursor.forEachRemaining(r -> found.add(r.get("nodeName") + "="
                + JsonMethods.gloopObjectToJsonString((GloopObject) r.get("cursorRecord"))));
        return found;
    }

    @Test
    void jsonConvertsBothWaysWithTheFlagsInTheirOrder() {
        // With these flags the null note is left out, and the inner model is written wrapped in
        // its own name, order.
        assertEquals("{\"order\":{\"id\":7}}", JsonMethods.gloopObjectToJsonString(order(), true, false));
        GloopModel fromStream = (GloopModel) JsonMethods.inputStreamToGloopObject(
                new ByteArrayInputStream(JSON.getBytes(StandardCharsets.UTF_8)));
        GloopModel fromReader = (GloopModel) JsonMethods.readerToGloopObject(new StringReader(JSON));
        assertEquals(7, ((GloopModel) fromStream.get("order")).get("id"));
        assertEquals(7, ((GloopModel) fromReader.get("order")).get("id"));
    }

    @Test
    void writeJsonAndPrintJsonTakeTheFlagsInTheirOrder() {
        StringWriter written = new StringWriter();
        // writeJson and printJson take the same three flags, and here they produce the same text.
        JsonMethods.writeJson(written, order(), false, true, false);
        assertEquals("{\"order\":{\"id\":7}}", written.toString());
        StringWriter printed = new StringWriter();
        JsonMethods.printJson(new IndentPrinter(printed), order(), false, true, false);
        assertEquals(written.toString(), printed.toString());
    }

    @Test
    void inputCursorsYieldTheNamedNodes(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("big.json");
        Files.write(file, "{\"head\":{\"n\":2},\"rows\":[{\"id\":1},{\"id\":2}]}".getBytes(StandardCharsets.UTF_8));
        // Naming rows yields each element of the rows array as its own record, and head is not
        // returned.
        assertEquals(Arrays.asList("rows={\"id\":1}", "rows={\"id\":2}"),
                records(JsonMethods.getInputCursorFromFile(file.toString(), "UTF-8", Arrays.asList("rows"), null)));
        assertThrows(FileNotFoundException.class,
                () -> JsonMethods.getInputCursorFromFile(dir.resolve("none.json").toString(), "UTF-8", Arrays.asList("a"), null));
        // $jsonRoot selects the top-level array, whose element comes out under that name.
        assertEquals(Arrays.asList("$jsonRoot={\"id\":1}"), records(JsonMethods.getInputCursorFromInputStream(
                new ByteArrayInputStream("[{\"id\":1}]".getBytes(StandardCharsets.UTF_8)), null,
                Arrays.asList("$jsonRoot"), null)));
    }

    @Test
    void outputCursorWritesRecordsBetweenTheConfiguredText() throws Exception {
        StringBuffer buffer = new StringBuffer();
        // The cursor sits two models deep in the result, under jsonCursorOutput and then
        // jsonOutputCursor.
        Closeable cursor = (Closeable) ((GloopModel) ((GloopModel) JsonMethods.openJsonOutputCursor(false, true, false,
                true, true, true, "rows", "    ", true, buffer, null).get("jsonCursorOutput")).get("jsonOutputCursor")).getValue();
        ((io.toro.gloop.JsonMethods.OutputCursor) cursor).add(JsonMethods.jsonStringToGloopObject("{\"id\":1}"));
        // The buffer is checked after close, when it holds the whole document with the record
        // inside rows.
        cursor.close();
        assertEquals("{\"rows\":[{\"id\":1}]}", buffer.toString());
    }
}
