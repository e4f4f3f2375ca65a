/*
 * Offers JSON conversion for gloop objects as static Gloop-annotated methods, each handing its
 * work to the gloop library: whole-object marshalling to a string, writer or indent printer;
 * unmarshalling from a string, stream or reader; and streaming cursors for large input or output.
 * The class keeps no mutable state, so calls are independent and need no order. Reading cursors
 * are built from GloopJsonInputCursor, and the output cursor comes from the gloop library's own
 * JsonMethods. Only the file-based cursor routes failures through rethrow, so its checked
 * exceptions reach the caller unwrapped.
 */
package io.toro.integrate;

import groovy.util.IndentPrinter;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopJsonOutput;
import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.cursor.GloopCursor;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.util.json.GloopJsonInputCursor;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;

/**
 * Stateless holder of static methods; the one field is a constant used only as annotation text.
 */
public class JsonMethods {

    /**
     * Shape of the model returned by openJsonOutputCursor, given to its GloopObjectParameter
     * annotation; it must be a compile-time constant because annotation values must be. It
     * declares an indentPrinter property and a jsonOutputCursor array inside jsonCursorOutput,
     * under output.
     */
    private static final String OUTPUT_STRING = "output{\n" +
            "    jsonCursorOutput{\n" +
            "        indentPrinter:object:printer used to write the json out to::::groovy.util.IndentPrinter\n" +
            "        jsonOutputCursor[]*{\n" +
            "        }\n" +
            "    }\n" +
            "}";

    /**
     * Single-argument overload whose result is labelled gloopJson; it leaves all formatting
     * choices to the defaults of GloopObjectUtils.toJson.
     */
    @GloopParameter( name = "gloopJson", value = "a JSON representation of the gloop object" )
    @GloopComment( "Convert a gloop object to JSON" )
    public static String gloopObjectToJsonString( @GloopParameter( "The gloop object to marshall as JSON" )
                                                      GloopObject gloopObject ) {
        // Delegates entirely; no null check is made here, unlike the three-argument overload,
        // which marks its object with allowNull = false.
        return GloopObjectUtils.toJson( gloopObject );
    }

    /**
     * Overload that lets the caller choose whether the model name wraps the JSON and whether null
     * properties are written; both default to false.
     */
    @GloopParameter( "A JSON representation of the gloop object" )
    @GloopComment( "Convert a gloop object to a json string" )
    public static String gloopObjectToJsonString( @GloopParameter( allowNull = false, value = "The gloop object to " +
            "convert to a JSON String" ) GloopObject gloopObject,
                                                  @GloopParameter( defaultValue = "false", value =    "If the glopo Object is a model, this flag will state whether to include the name of the\n" +
                                                           "                    gloop model in the root of the json object" ) boolean includeRoot,
                                                  @GloopParameter( defaultValue = "false", value =    "If true, null properties will be marshalled" ) boolean includeNulls ) {
        // asJson takes includeNulls before includeRoot, the reverse of this method's parameter
        // order; swapping these two booleans would compile and silently change the output.
        return gloopObject.asJson( includeNulls, includeRoot );
    }

    /**
     * Inverse of gloopObjectToJsonString for text already held in memory.
     */
    @GloopParameter( "The gloop object" )
    @GloopComment( "Convert a JSON String to a gloop object" )
    public static GloopObject jsonStringToGloopObject(
            @GloopParameter( "The JSON string to unmarshall to a gloop object" )
                String jsonString ) {
        // The string, stream and reader overloads all go through GloopObject.fromJson and differ
        // only in the source type.
        return GloopObject.fromJson( jsonString );
    }

    /**
     * Suited to JSON that arrives as bytes, such as a file or network body, without first reading
     * it into a String.
     */
    @GloopParameter( "The gloop object" )
    @GloopComment( "Convert an input stream containing json data to a gloop object" )
    public static GloopObject inputStreamToGloopObject( @GloopParameter( "The input stream containing the JSON data" )
                                                            InputStream jsonInputStream ) {
        // The stream is passed straight to the parser; this method neither opens nor closes it.
        return GloopObject.fromJson( jsonInputStream );
    }

    /**
     * Character-based counterpart of inputStreamToGloopObject, for sources already decoded to
     * text.
     */
    @GloopParameter( "The gloop object" )
    @GloopComment( "Convert a reader containing json data to a gloop object" )
    public static GloopObject readerToGloopObject( @GloopParameter( "The reader containing the gloop object" )
                                                       Reader jsonReader ) {
        // The reader is passed through unchanged; this method does not close it.
        return GloopObject.fromJson( jsonReader );
    }

    /**
     * Streams the JSON into a caller-owned writer instead of building a String, with pretty
     * printing on by default.
     */
    @GloopComment( "Marshalls the given gloop object to a writer" )
    public static void writeJson(
            @GloopParameter( allowNull = false, value = "The writer to write the data to" )
                    Writer writer,
            @GloopParameter( allowNull = false, value = "The gloop object" )
                    GloopObject gloopObject,
            @GloopParameter( defaultValue = "false", value = "If true, null properties will be marshalled" )
                    boolean includeNulls,
            @GloopParameter( defaultValue = "false", value = "If the glopo Object is a model, this flag will state " +
                    "whether to include the name of the\n" +
                    "                    gloop model in the root of the json object" )
                    boolean includeRoot,
            @GloopParameter( defaultValue = "true", value = "Whether to write the JSON using indentation and new" +
                    " lines to make it easier to read" )
                    boolean pretty ) {
        // asJson here takes pretty first, then includeNulls, then includeRoot, an order that
        // differs from this method's parameter order, so each flag must be matched by name.
        gloopObject.asJson( writer, pretty, includeNulls, includeRoot );
    }

    /**
     * Same as writeJson but targets a Groovy IndentPrinter, so the output follows that printer's
     * indentation.
     */
    @GloopComment( "Marshalls the given gloop object to an indent printer" )
    public static void printJson(
            @GloopParameter( allowNull = false, value = "The printer to write the data to" )
                    IndentPrinter printer,
            @GloopParameter( allowNull = false, value = "The gloop object" )
                    GloopObject gloopObject,
            @GloopParameter( defaultValue = "false", value = "If true, null properties will be marshalled" )
                    boolean includeNulls,
            @GloopParameter( defaultValue = "false", value = "If the glopo Object is a model, this flag will state " +
                    "whether to include the name of the\n" +
                    "                    gloop model in the root of the json object" )
                    boolean includeRoot,
            @GloopParameter( defaultValue = "true", value = "Whether to write the JSON using indentation and new" +
                    " lines to make it easier to read" )
                    boolean pretty ) {
        // GloopJsonOutput.asJson takes includeRoot before includeNulls; a new empty set is made on
        // each call, so nothing in it carries over between calls.
        GloopJsonOutput.asJson( gloopObject, printer, includeRoot, includeNulls, new HashSet(), pretty );
    }

    /**
     * Returns a lazy cursor over a large JSON file rather than a fully parsed object; each record
     * pairs the matched node name with its object.
     */
    @GloopComment( "Parses a large JSON file. Use the jsonNodeNames property to tell it which nodes you want to " +
            "extract\n" +
            "from the JSON file." + "Use $jsonRoot for root arrays. This method will return a gloop cursor. Every " +
            "record in the\n" +
            "cursor will contain a json object that has the same name as any in the jsonNodeNames property." )
    @GloopParameter( "A cursor that will point to all records that have names contained in the jsonNodeNames " +
            "property" )
    @GloopObjectParameter( "gloopJsonCursor{\n" +
            "  gloopJsonCursor[]{\n" +
            "    nodeName\n" +
            "    cursorRecord:object\n" +
            " }\n" +
            "}" ) public static GloopCursor getInputCursorFromFile(
             @GloopParameter( value = "The name of the file containing the JSON data" )
                    String filename,
             @GloopParameter( defaultValue = "UTF-8", value = "The encoding of the JSON data. Default value is UTF-8" )
                    String encoding,
             @GloopParameter( value = "The names of the JSON objects to seek to whilst parsing the data" )
                    List<String> jsonNodeNames,
            @GloopParameter( "The Gloop Execution Context, Gloop maps this automatically" )
                    GloopExecutionContext context ) {

        // GloopJsonInputCursor's file constructor can throw checked exceptions this method does
        // not declare, hence the catch of Throwable.
        try {
            // The constructor takes the node names first, then the source, encoding and context,
            // unlike this method's parameter order.
            return new GloopJsonInputCursor( jsonNodeNames,
                    filename,
                    encoding,
                    context );
        } catch ( Throwable e ) {
            // rethrow always throws the original exception, so the throw keyword here never runs;
            // it only tells the compiler this path ends, letting the method compile without a
            // return after the catch.
            throw rethrow( e );
        }
    }

    /**
     * Stream-based twin of getInputCursorFromFile; the caller supplies an already open stream.
     */
    @GloopComment( "Parses a large JSON input stream. Use the jsonNodeNames property to tell it which nodes you want " +
            "to extract\n" +
            "from the JSON file." + "Use $jsonRoot for root arrays. This method will return a gloop cursor. Every " +
            "record in the\n" +
            "cursor will contain a json object that has the same name as any in the jsonNodeNames property." )
    @GloopParameter( "A cursor that will point to all records that have names contained in the jsonNodeNames " +
            "property" )
    @GloopObjectParameter( "gloopJsonCursor{\n" +
            "  gloopJsonCursor[]{\n" +
            "    nodeName\n" +
            "   cursorRecord:object\n" +
            " }\n" +
            "}" ) public static GloopCursor getInputCursorFromInputStream(
            @GloopParameter( "The inputstream containing the JSON data" )
                    InputStream inputStream,
            @GloopParameter( defaultValue = "UTF-8", value = "The encoding of the JSON data. Default value is UTF-8" )
                    String encoding,
            @GloopParameter( "The names of the JSON objects to seek to whilst parsing the data" )
                    List<String> jsonNodeNames,
            @GloopParameter( "The Gloop Execution Context, Gloop maps this automatically" )
                    GloopExecutionContext context ) {

        // No try block is needed because this constructor, unlike the file one, must declare no
        // checked exceptions for this line to compile.
        return new GloopJsonInputCursor( jsonNodeNames,
                inputStream,
                encoding,
                context );
    }

    /**
     * Returns an output model whose cursor lets callers append objects one at a time to the
     * destination, with each boolean choosing which wrapper characters are printed.
     */
    @GloopComment( "Opens a cursor used to write large amounts of json data" )
    @GloopParameter( "An output cursor that can be used to add objects to" )
    @GloopObjectParameter( OUTPUT_STRING )
    public static GloopModel openJsonOutputCursor(
            @GloopParameter( defaultValue = "true",
                    value = "Whether to write the JSON using indentation and new lines to make it easier to\n" +
                            "                               read" )
                    boolean prettyPrint,
            @GloopParameter( defaultValue = "true",
                    value = "Whether to print a start document character ({) before outputting any cursor data" )
                    boolean printStartDocumentBrace,
            @GloopParameter( defaultValue = "true",
                    value = "Whether to print comma before outputting any cursor data" )
                    boolean printCommaAtStart,
            @GloopParameter( defaultValue = "true",
                    value = "Whether to print an open array ([) character before outputting any cursor data" )
                    boolean printStartArrayBracket,
            @GloopParameter( defaultValue = "true",
                    value = "Whether to print an end array character (]) after outputting the cursor data" )
                    boolean printEndArrayBracket,
            @GloopParameter( defaultValue = "true",
                    value = "Whether to print an end document character (}) after outputting the cursor data" )
                    boolean printEndDocumentBrace,
            @GloopParameter( "The name to print before declaring the array (null if there is no name)" )
                    String name,
            @GloopParameter( allowNull = false,
                    defaultValue = "    ",
                    value = "The indent to use if pretty printing. Default is 4 spaces" )
                    String indent,
            @GloopParameter( defaultValue = "true",
                    value = "True if the cursor will close the underlying destination after printing closing\n" +
                            "                               text" )
                    boolean closeDestination,
            @GloopParameter( "Where to write the data to. Must be a StringBuffer, Writer, or File" )
                    Object destination,
            @GloopParameter( value = "The Gloop Execution Context, Gloop maps this automatically" )
                    GloopExecutionContext context ) {

        // Fully qualified because this class shares the simple name JsonMethods; the arguments
        // pass through in the same order as this method's parameters.
        return io.toro.gloop.JsonMethods.openJsonOutputCursor( prettyPrint,
                printStartDocumentBrace,
                printCommaAtStart,
                printStartArrayBracket,
                printEndArrayBracket,
                printEndDocumentBrace,
                name,
                indent,
                closeDestination,
                destination,
                context );
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler treats any thrown type
     * as unchecked; the RuntimeException return type exists only so callers can write throw
     * rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {

        // The cast to T is erased at run time, so the original throwable is thrown as is, without
        // wrapping, and this method never returns normally.
        throw (T) thrown;
    }
}
