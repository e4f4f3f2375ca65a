package io.toro.integrate.gloop.http;

import java.util.Arrays;
import java.util.Optional;

/**
 * How the content of an HTTP response is returned.
 */
public enum ReturnType {

    /** A buffered stream over the whole content. */
    INPUT_STREAM("InputStream"),
    /** The content decoded by the entity's charset (UTF-8 when it names none). */
    STRING("String"),
    /** The raw bytes. */
    BYTE_ARRAY("byte[]"),
    /** A Gloop object parsed as XML or JSON, as the response's content type says. */
    GLOOP_OBJECT("GloopObject"),
    /** A Gloop object parsed from XML. */
    XML_GLOOP_OBJECT(null),
    /** A Gloop object parsed from JSON. */
    JSON_GLOOP_OBJECT(null);

    private final String choice;

    ReturnType(String choice) {
        this.choice = choice;
    }

    /**
     * The type for a "Return As" choice ("InputStream", "String", "byte[]" or "GloopObject");
     * empty for null or any other text.
     */
    public static Optional<ReturnType> fromString(String choice) {
        return Arrays.stream(values())
                .filter(t -> t.choice != null && t.choice.equals(choice))
                .findFirst();
    }
}
