// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopJsonOutput;
import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Streams JSON and yields one record per value of a field whose name is listed, or per item when
 * that value is an array; {@code $jsonRoot} names the items of a root array.
 */
public class GloopJsonInputCursor extends GloopCursor {

    private static final String JSON_ROOT = "$jsonRoot";

    private final Set<String> nodeNames;
    private final JsonParser parser;
    private String arrayName;

    public GloopJsonInputCursor(List<String> jsonNodeNames, String filename, String encoding,
                                GloopExecutionContext context) throws IOException {
        this(jsonNodeNames, open(filename), encoding, context);
    }

    public GloopJsonInputCursor(List<String> jsonNodeNames, InputStream inputStream, String encoding,
                                GloopExecutionContext context) {
        super("gloopJsonCursor", context);
        this.nodeNames = new HashSet<>(jsonNodeNames);
        Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        try {
            this.parser = GloopJsonOutput.mapper().getFactory()
                    .createParser(new InputStreamReader(inputStream, charset));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static InputStream open(String filename) throws IOException {
        return new FileInputStream(filename);
    }

    @Override
    protected GloopModel readRecord() throws IOException {
        while (true) {
            JsonToken token = parser.nextToken();
            if (token == null) {
                return null;
            }
            if (arrayName != null) {
                if (token == JsonToken.END_ARRAY) {
                    arrayName = null;
                    continue;
                }
                return record(arrayName, GloopObjectUtils.readJsonValue(parser, arrayName));
            }
            if (token == JsonToken.START_ARRAY && parser.getParsingContext().getParent().inRoot()
                    && nodeNames.contains(JSON_ROOT)) {
                arrayName = JSON_ROOT;
            } else if (token == JsonToken.FIELD_NAME && nodeNames.contains(parser.getCurrentName())) {
                String name = parser.getCurrentName();
                if (parser.nextToken() == JsonToken.START_ARRAY) {
                    arrayName = name;
                } else {
                    return record(name, GloopObjectUtils.readJsonValue(parser, name));
                }
            }
        }
    }

    @Override
    protected void closeSource() throws IOException {
        parser.close();
    }
}
