package io.toro.integrate.core.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;

/**
 * Forwards an incoming servlet request to another server and writes that server's answer into the servlet
 * response.
 */
public class HttpProxyService implements Closeable {

    /** Headers that belong to one connection (or are set by the client itself) and are not forwarded. */
    private static final Set<String> SKIPPED_HEADERS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        Collections.addAll(SKIPPED_HEADERS, "Connection", "Keep-Alive", "Proxy-Authenticate", "Proxy-Authorization",
                "Proxy-Connection", "TE", "Trailer", "Transfer-Encoding", "Upgrade", "Host", "Content-Length");
    }

    // Bodies and cookies pass through untouched: no decompression, no cookie store.
    private final CloseableHttpClient client = HttpClients.custom().useSystemProperties()
            .disableContentCompression().disableCookieManagement()
            .setRedirectStrategy(new LaxRedirectStrategy()).build();

    /**
     * Sends the request's method, headers, query string (when targetUrl has none) and body to targetUrl, then
     * copies the status, headers and body of the answer into response.
     *
     * @param request the incoming request
     * @param response the response to write the answer into
     * @param targetUrl the URL to send the request to
     * @param followRedirects whether redirects from the target are followed or handed back as they are
     * @return the incoming request
     * @throws IOException when the target cannot be reached or the answer cannot be written
     */
    public HttpServletRequest proxy(HttpServletRequest request, HttpServletResponse response, String targetUrl,
                                    boolean followRedirects) throws IOException {
        String query = request.getQueryString();
        RequestBuilder builder = RequestBuilder.create(request.getMethod())
                .setUri(query == null || targetUrl.contains("?") ? targetUrl : targetUrl + "?" + query)
                .setConfig(RequestConfig.custom().setRedirectsEnabled(followRedirects).build());
        for (String name : Collections.list(request.getHeaderNames())) {
            if (!SKIPPED_HEADERS.contains(name)) {
                for (String value : Collections.list(request.getHeaders(name))) {
                    builder.addHeader(name, value);
                }
            }
        }
        long length = request.getContentLengthLong();
        if (length > 0 || (length < 0 && request.getHeader("Transfer-Encoding") != null)) {
            // A streamed body can't be sent again, and HttpClient follows no redirect for it.
            builder.setEntity(followRedirects ? new ByteArrayEntity(request.getInputStream().readAllBytes())
                    : new InputStreamEntity(request.getInputStream(), length));
        }
        try (CloseableHttpResponse answer = client.execute(builder.build())) {
            response.setStatus(answer.getStatusLine().getStatusCode());
            for (Header header : answer.getAllHeaders()) {
                if (!SKIPPED_HEADERS.contains(header.getName())) {
                    response.addHeader(header.getName(), header.getValue());
                }
            }
            HttpEntity entity = answer.getEntity();
            if (entity != null) {
                if (entity.getContentLength() >= 0) {
                    response.setContentLengthLong(entity.getContentLength());
                }
                try (OutputStream out = response.getOutputStream()) {
                    entity.writeTo(out);
                }
            }
        }
        return request;
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
