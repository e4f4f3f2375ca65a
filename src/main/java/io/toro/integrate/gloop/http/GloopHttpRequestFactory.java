package io.toro.integrate.gloop.http;

import org.apache.http.HttpRequest;

/**
 * Builds the Apache request to send for a {@link Request}.
 */
public interface GloopHttpRequestFactory {

    HttpRequest create(Request request);
}
