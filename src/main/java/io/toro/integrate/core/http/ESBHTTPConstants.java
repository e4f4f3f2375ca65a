package io.toro.integrate.core.http;

/**
 * Names shared by the program's HTTP handling.
 */
public final class ESBHTTPConstants {

    /** Attribute under which a request or servlet context carries its package. */
    public static final String ESB_PACKAGE = "io.toro.integrate.esbPackage";

    private ESBHTTPConstants() {
    }
}
