/*
 * Makes the handler that turns an Apache HTTP response into a Response model. The handler
 * optionally throws on server errors, copies the status code and every header, adds the cookies of
 * the call's cookie store, and converts the body as the ReturnType asks. The body is read fully
 * inside the handler, and content and parse choose the conversion and the XML or JSON parser.
 */
package io.toro.integrate.gloop.http;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;

/**
 * Makes handlers that turn an HTTP response into a {@link Response} model: its code, its headers,
 * the cookies of the call's cookie store and its content as the {@link ReturnType} asks.
 */
public final class DefaultGloopResponseHandlerFactory implements GloopResponseHandlerFactory {

    @Override
    public ResponseHandler<GloopModel> create(ReturnType returnType, HttpContext httpContext,
                                              GloopExecutionContext context, boolean throwHttpExceptions) {
        return response -> {
            StatusLine status = response.getStatusLine();
            // Only codes of 500 and above throw, and only when asked; a 404, for example, still
            // becomes a normal Response model.
            if (throwHttpExceptions && status.getStatusCode() >= 500) {
                throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
            }
            // Each header is added in order, so repeated header names are kept as separate
            // entries.
            Response.Builder builder = Response.builder(status.getStatusCode());
            for (org.apache.http.Header header : response.getAllHeaders()) {
                builder.header(header.getName(), header.getValue());
            }
            // The client put its cookie store in the context when the request was executed.
            CookieStore cookieStore = HttpClientContext.adapt(httpContext).getCookieStore();
            // A missing cookie store gives an empty list rather than null. The store holds every
            // cookie the client kept for the call, not only those set by this response.
            List<GloopModel> cookies = cookieStore == null ? Collections.emptyList() : cookieStore.getCookies()
                    .stream()
                    .map(c -> Cookie.createModel(c.getName(), c.getValue(), c.getExpiryDate(), c.getPath(), c.isSecure()))
                    .collect(Collectors.toList());
            // The body is converted last, after the status, headers and cookies are already on the
            // builder.
            return builder.cookies(cookies)
                    .body(content(response, returnType))
                    .buildModel();
        };
    }

    private static Object content(HttpResponse response, ReturnType returnType) throws IOException {
        HttpEntity entity = response.getEntity();
        // A response without an entity, such as a 204, gets a null body whatever the return type.
        if (entity == null) {
            return null;
        }
        // XML and JSON return types force the parser; GLOOP_OBJECT guesses from the content type
        // and content. Any other type reads the body as UTF-8 text.
        switch (returnType) {
            case INPUT_STREAM:
                // The client closes the response after the handler, so the stream is buffered.
                return new ByteArrayInputStream(EntityUtils.toByteArray(entity));
            case BYTE_ARRAY:
                return EntityUtils.toByteArray(entity);
            case XML_GLOOP_OBJECT:
                return parse(EntityUtils.toByteArray(entity), true);
            case JSON_GLOOP_OBJECT:
                return parse(EntityUtils.toByteArray(entity), false);
            case GLOOP_OBJECT:
                ContentType contentType = ContentType.getLenient(entity);
                // A missing content type gives an empty mime type, which matches neither suffix.
                String mimeType = contentType == null ? "" : contentType.getMimeType();
                byte[] content = EntityUtils.toByteArray(entity);
                // Without an XML or JSON content type, content starting with '<' is taken for XML.
                boolean xml = mimeType.endsWith("xml") || !mimeType.endsWith("json")
                        && new String(content, StandardCharsets.UTF_8).trim().startsWith("<");
                // For example, "application/json" parses as JSON even if the body starts with '<'.
                // A "text/plain" body of "<a/>" parses as XML, and an untyped "{}" parses as JSON.
                return parse(content, xml);
            default:
                // The charset is fixed to UTF-8 here and is not taken from the response's content
                // type.
                return EntityUtils.toString(entity, StandardCharsets.UTF_8);
        }
    }

    private static GloopObject parse(byte[] content, boolean xml) throws IOException {
        // Empty content gives a null body instead of a parser error.
        if (content.length == 0) {
            return null;
        }
        if (!xml) {
            return GloopObject.fromJson(new ByteArrayInputStream(content));
        }
        try {
            return GloopObjectUtils.buildGloopObjectFromXml(new ByteArrayInputStream(content));
        } catch (SAXException e) {
            // XML parse errors are rethrown as ClientProtocolException, an IOException, so they
            // leave the handler like other I/O failures.
            throw new ClientProtocolException("Invalid XML content", e);
        }
    }
}
