package io.toro.integrate.gloop.http;

import com.google.common.base.Preconditions;

import io.toro.gloop.object.GloopObjectUtils;
import io.toro.gloop.object.property.GloopObject;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Builds the Apache request for a {@link Request}: its method and uri; its parameters in the query,
 * or as a form for POST and PUT without a body; its headers; and its body, sent with the resolved
 * content type. A Gloop object body is written as XML for an XML content type and as JSON
 * otherwise. Text is encoded by the content type's charset, UTF-8 when it names none.
 */
public final class DefaultGloopHttpRequestFactory implements GloopHttpRequestFactory {

    @Override
    public HttpRequest create(Request request) {
        HttpMethod method = request.getMethod();
        Preconditions.checkArgument(method != null, "Unknown HTTP method");
        MediaType mediaType = request.resolveMediaType();
        ContentType contentType = mediaType == null ? null : ContentType.parse(mediaType.toString());
        HttpEntity entity = createEntity(request.getBody(), contentType);
        RequestBuilder builder = RequestBuilder.create(method.name())
                .setUri(request.getUri())
                .setCharset(StandardCharsets.UTF_8)
                .setEntity(entity);
        request.getParameters().forEach((name, value) -> builder.addParameter(name, value.toString()));
        for (Header header : request.getHeaders()) {
            // A body's entity carries the resolved content type, which wins over the header.
            if (entity == null || !HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(header.getName())) {
                builder.addHeader(header.getName(), header.getValue());
            }
        }
        return builder.build();
    }

    private static HttpEntity createEntity(Object body, ContentType contentType) {
        if (body == null) {
            return null;
        }
        if (body instanceof byte[]) {
            return new ByteArrayEntity((byte[]) body, contentType);
        }
        if (body instanceof InputStream) {
            return new InputStreamEntity((InputStream) body, contentType);
        }
        Charset charset = contentType == null || contentType.getCharset() == null
                ? StandardCharsets.UTF_8 : contentType.getCharset();
        if (body instanceof GloopObject) {
            GloopObject gloopObject = (GloopObject) body;
            if (contentType != null && contentType.getMimeType().endsWith("xml")) {
                return new ByteArrayEntity(GloopObjectUtils.toXml(gloopObject, false, null).getBytes(charset), contentType);
            }
            return new ByteArrayEntity(gloopObject.asJson(false, false).getBytes(charset),
                    contentType == null ? ContentType.APPLICATION_JSON : contentType);
        }
        return new ByteArrayEntity(body.toString().getBytes(charset),
                contentType == null ? ContentType.create("text/plain", charset) : contentType);
    }
}
