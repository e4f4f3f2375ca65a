package io.toro.integrate.core.http;

import io.toro.integrate.core.exception.ToroException;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends the HTTP requests of HttpClientMethods through one Apache HttpClient.
 */
public class ESBHttpClient implements Closeable {

    private final CloseableHttpClient client = HttpClients.custom().useSystemProperties().disableCookieManagement().build();

    /**
     * Sends a request and returns the response entity as a String.
     *
     * @param uri the uri to request
     * @param params optional parameters; a {@code method} entry picks the HTTP method (else GET, or POST when
     *               there is a body), the other entries go as a form when a POST or PUT has no body, else in the query
     * @param headers optional request headers
     * @param body optional request body
     * @return the response entity content, or null when the response has none
     * @throws ToroException when the request fails or the response status is 400 or above
     */
    public String invoke(String uri, Map params, Map headers, byte[] body) throws ToroException {
        Object method = params == null ? null : params.get("method");
        String name = method != null ? method.toString().toUpperCase() : body != null ? "POST" : "GET";
        try {
            RequestBuilder builder = RequestBuilder.create(name).setUri(uri).setCharset(StandardCharsets.UTF_8);
            if (params != null) {
                for (Object o : params.entrySet()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                    if (!"method".equals(e.getKey())) {
                        builder.addParameter(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                    }
                }
            }
            if (headers != null) {
                for (Object o : headers.entrySet()) {
                    Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                    builder.addHeader(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            if (body != null) {
                builder.setEntity(new ByteArrayEntity(body));
            }
            try (CloseableHttpResponse response = client.execute(builder.build())) {
                HttpEntity entity = response.getEntity();
                String content = entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
                if (response.getStatusLine().getStatusCode() >= 400) {
                    throw new ToroException(name + " " + uri + " failed: " + response.getStatusLine()
                            + (content == null ? "" : ": " + content));
                }
                return content;
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new ToroException(name + " " + uri + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Sends a request with a String body, encoded in UTF-8.
     *
     * @see #invoke(String, Map, Map, byte[])
     */
    public String invoke(String uri, Map params, Map headers, String body) throws ToroException {
        return invoke(uri, params, headers, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a POST with the given body, or a GET when it is null.
     *
     * @see #invoke(String, Map, Map, byte[])
     */
    public String invoke(String uri, String body) throws ToroException {
        return invoke(uri, null, null, body);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
