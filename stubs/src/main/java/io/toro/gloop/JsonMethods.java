// Stand-in for the Gloop engine (outside code that cannot be had here): only what this project calls.
package io.toro.gloop;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import groovy.util.IndentPrinter;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopJsonOutput;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;

/** Streaming JSON output. */
public final class JsonMethods {

    private static final String OUTPUT_DOC = "output{\n"
            + "    jsonCursorOutput{\n"
            + "        indentPrinter:object:printer used to write the json out to::::groovy.util.IndentPrinter\n"
            + "        jsonOutputCursor[]*{\n"
            + "        }\n"
            + "    }\n"
            + "}";

    private JsonMethods() {
    }

    /**
     * Opens a cursor that writes each object added to it as an item of a JSON array, with the
     * opening text printed now and the closing text on close. The returned model holds the printer
     * (jsonCursorOutput.indentPrinter) and the cursor (the value of jsonCursorOutput.jsonOutputCursor).
     */
    public static GloopModel openJsonOutputCursor(boolean prettyPrint, boolean printStartDocumentBrace,
                                                  boolean printCommaAtStart, boolean printStartArrayBracket,
                                                  boolean printEndArrayBracket, boolean printEndDocumentBrace,
                                                  String name, String indent, boolean closeDestination,
                                                  Object destination, GloopExecutionContext context) {
        Writer writer = writerFor(destination);
        IndentPrinter printer = new IndentPrinter(writer, indent == null ? "    " : indent, prettyPrint);
        OutputCursor cursor = new OutputCursor(printer, writer, prettyPrint, printEndArrayBracket,
                printEndDocumentBrace, closeDestination);
        if (printStartDocumentBrace) {
            cursor.open("{");
        }
        if (printCommaAtStart) {
            printer.print(",");
        }
        if (name != null) {
            if (prettyPrint && printStartDocumentBrace) {
                printer.println();
                printer.printIndent();
            }
            printer.print("\"" + new String(JsonStringEncoder.getInstance().quoteAsString(name)) + "\":");
            if (prettyPrint) {
                printer.print(" ");
            }
        }
        if (printStartArrayBracket) {
            cursor.open("[");
        }
        printer.flush();
        if (context != null) {
            context.addCloseable(cursor);
        }
        GloopModel output = (GloopModel) GloopObject.fromGloopDoc(OUTPUT_DOC);
        GloopModel cursorOutput = (GloopModel) output.get("jsonCursorOutput");
        cursorOutput.setProperty("indentPrinter", printer);
        ((GloopModel) cursorOutput.get("jsonOutputCursor")).setValue(cursor);
        return output;
    }

    private static Writer writerFor(Object destination) {
        if (destination instanceof Writer) {
            return (Writer) destination;
        }
        if (destination instanceof StringBuffer) {
            StringBuffer buffer = (StringBuffer) destination;
            return new Writer() {
                @Override
                public void write(char[] chars, int offset, int length) {
                    buffer.append(chars, offset, length);
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
        }
        if (destination instanceof File) {
            try {
                return new OutputStreamWriter(new FileOutputStream((File) destination), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        throw new IllegalArgumentException("The destination must be a StringBuffer, Writer, or File, not "
                + (destination == null ? "null" : destination.getClass().getName()));
    }

    /** Writes the objects added to it as the items of the JSON array opened for it. */
    public static final class OutputCursor implements Closeable {

        private final IndentPrinter printer;
        private final Writer writer;
        private final boolean pretty;
        private final boolean printEndArrayBracket;
        private final boolean printEndDocumentBrace;
        private final boolean closeDestination;
        private boolean first = true;
        private boolean closed;

        OutputCursor(IndentPrinter printer, Writer writer, boolean pretty, boolean printEndArrayBracket,
                     boolean printEndDocumentBrace, boolean closeDestination) {
            this.printer = printer;
            this.writer = writer;
            this.pretty = pretty;
            this.printEndArrayBracket = printEndArrayBracket;
            this.printEndDocumentBrace = printEndDocumentBrace;
            this.closeDestination = closeDestination;
        }

        void open(String text) {
            printer.print(text);
            printer.incrementIndent();
        }

        /** Writes the object (a gloop object, or a map, list or bean) as the next item, without nulls. */
        public void add(Object object) {
            if (closed) {
                throw new IllegalStateException("The JSON output cursor is closed");
            }
            if (!first) {
                printer.print(",");
            }
            first = false;
            if (pretty) {
                printer.println();
                printer.printIndent();
            }
            GloopObject item = object instanceof GloopObject ? (GloopObject) object : new GloopObjectObject(null, object);
            GloopJsonOutput.asJson(item, printer, false, false, Collections.newSetFromMap(new IdentityHashMap<>()),
                    pretty);
        }

        /** Prints the closing bracket and brace asked for, then closes the destination if asked. */
        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            if (printEndArrayBracket) {
                close("]");
            }
            if (printEndDocumentBrace) {
                close("}");
            }
            printer.flush();
            if (closeDestination) {
                writer.close();
            }
        }

        private void close(String text) {
            printer.decrementIndent();
            if (pretty) {
                printer.println();
                printer.printIndent();
            }
            printer.print(text);
        }
    }
}
