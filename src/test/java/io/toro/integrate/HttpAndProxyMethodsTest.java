/*
 * Calls the http, proxy, getMatchingPathPart and parseUrl extension methods from Groovy scripts
 * against a JDK HttpServer on an ephemeral loopback port, whose echo answers let each assertion
 * read back what a request carried. Each script gets u, the mock servlet request and the mock
 * response as variables. The request is rebuilt before every test as a POST to /api/echo with path
 * info /echo, query a=1, header X-Test: in and body "data".
 */
package io.toro.integrate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.MissingPropertyException;

import io.toro.integrate.core.exception.ToroException;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** HttpClientMethods and ProxyRequestMethods with the beans of MainConfiguration, called from Groovy, against an echo server on loopback. */
class HttpAndProxyMethodsTest {

    static HttpServer server;
    static String u;
    MockHttpServletRequest request;
    /**
     * New for each test instance; tests that make two calls replace it to start from an empty
     * response.
     */
    MockHttpServletResponse response = new MockHttpServletResponse();

    @BeforeAll
    static void start() throws Exception {
        TestHome.context();
        // Port 0 lets the system pick a free port, read back below into u.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers METHOD|query|X-Test header|body; /redirect sends to /echo, /missing is a 404,
        // /cookie sets a cookie and answers the Cookie header it got.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/redirect")) {
                ex.getResponseHeaders().add("Location", "/echo");
                // -1 sends the 302 with no body.
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/cookie")) {
                // String.valueOf turns a missing Cookie header into the text "null".
                byte[] out = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).getBytes(UTF_8);
                ex.getResponseHeaders().add("Set-Cookie", "c=1");
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
            } else {
                // A missing query or X-Test header appears as "null" too, e.g. "GET|null|null|"
                // for a bare GET.
                byte[] out = (ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|"
                        + ex.getRequestHeaders().getFirst("X-Test") + "|"
                        + new String(ex.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
                ex.getResponseHeaders().add("X-Echo", "yes");
                ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
                ex.getResponseBody().write(out);
            }
            ex.close();
        });
        server.start();
        u = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void request() {
        request = new MockHttpServletRequest("POST", "/api/echo");
        request.setServerName("example.org");
        request.setPathInfo("/echo");
        request.setQueryString("a=1");
        request.addHeader("X-Test", "in");
        request.setContent("data".getBytes(UTF_8));
    }

    Object groovy(String script) {
        Binding binding = new Binding();
        binding.setVariable("u", u);
        binding.setVariable("request", request);
        binding.setVariable("response", response);
        return new GroovyShell(binding).evaluate(script);
    }

    @Test
    void httpSendsGetAndPostBodies() {
        // No arguments: a GET with no body.
        assertEquals("GET|null|null|", groovy("(u + '/echo').http()"));
        // A string, or a closure returning one, becomes a POST body.
        assertEquals("POST|null|null|text", groovy("(u + '/echo').http('text')"));
        assertEquals("POST|null|null|made", groovy("(u + '/echo').http { 'made' }"));
        // The map key method sets the verb; null headers are allowed and a byte array is sent as
        // it is.
        assertEquals("PUT|null|null|bytes", groovy("(u + '/echo').http([method: 'put'], null, 'bytes'.bytes)"));
        // When a body is given, the map entries go to the query instead.
        assertEquals("POST|b=2|null|ctext", groovy("(u + '/echo').http([b: 2], null, { 'ctext' })"));
        assertEquals("POST|b=2|null|str", groovy("(u + '/echo').http([b: 2], [:], 'str')"));
    }

    @Test
    void stringBodyWithHeadersIsSentInUtf8() {
        assertEquals("POST|null|null|café", groovy("(u + '/echo').http([:], [:], 'café')"));
    }

    @Test
    void cookiesAreNotKeptBetweenCalls() {
        // The script returns the second answer, which got no Cookie header, so the c=1 set by the
        // first answer was not sent back.
        assertEquals("null", groovy("(u + '/cookie').http(); (u + '/cookie').http()"));
    }

    @Test
    void paramsGoInTheQueryOrAsAFormAndHeadersAreSent() {
        // Without a body the entries go into the query, a space encoded as +.
        assertEquals("GET|a=1&b=x+y|null|", groovy("(u + '/echo').http([a: 1, b: 'x y'])"));
        // For POST they are sent as a form, @ encoded as %40, and the method key itself is not
        // sent.
        assertEquals("POST|null|null|email=e%40x&pw=p", groovy("(u + '/echo').http([method: 'POST', email: 'e@x', pw: 'p'])"));
        assertEquals("DELETE|id=3|h|", groovy("(u + '/echo').http([method: 'DELETE', id: 3], ['X-Test': 'h'])"));
    }

    @Test
    void failedRequestsThrowToroException() throws Exception {
        int closed;
        // A port that was free and is now closed, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertThrows(ToroException.class, () -> groovy("'http://127.0.0.1:" + closed + "/'.http()"));
        ToroException e = assertThrows(ToroException.class, () -> groovy("(u + '/missing').http()"));
        // The status code appears in the exception message.
        assertTrue(e.getMessage().contains("404"), e.getMessage());
    }

    @Test
    void proxyCopiesRequestAndAnswer() {
        // proxy returns the request; $matchingPath becomes "echo" from the path info, and method,
        // query, header and body all reach the server.
        assertEquals(request, groovy("request.proxy(response, u + '/$matchingPath')"));
        assertEquals(200, response.getStatus());
        assertEquals("yes", response.getHeader("X-Echo"));
        assertEquals("POST|a=1|in|data", new String(response.getContentAsByteArray(), UTF_8));
    }

    @Test
    void proxyFollowsRedirectsOnlyWhenAsked() throws Exception {
        // With false, the 302 and its Location reach the servlet response unchanged.
        groovy("(u + '/redirect?b=2').proxy(request, response, false)");
        assertEquals(302, response.getStatus());
        assertEquals("/echo", response.getHeader("Location"));
        response = new MockHttpServletResponse();
        // By default the redirect is followed; the follow-up to /echo is a GET without the body,
        // yet it still carries X-Test.
        groovy("(u + '/redirect').proxy(request, response)");
        assertEquals("GET|null|in|", response.getContentAsString());
        response = new MockHttpServletResponse();
        // A GET request without content is not followed either.
        request.setMethod("GET");
        request.setContent(null);
        groovy("request.proxy(response, u + '/redirect', false)");
        assertEquals(302, response.getStatus());
    }

    @Test
    void matchingPathIsWhatTheMappingLeaves() {
        // Without Spring's mapping attributes the path info is used, minus its leading slash.
        assertEquals("echo", groovy("request.getMatchingPathPart()"));
        request.setAttribute("org.springframework.web.servlet.HandlerMapping.bestMatchingPattern", "/api/**");
        request.setAttribute("org.springframework.web.servlet.HandlerMapping.pathWithinHandlerMapping", "/api/v1/items");
        assertEquals("v1/items", groovy("request.getMatchingPathPart()"));
    }

    @Test
    void parseUrlFillsRequestValuesAndState() {
        // Single quotes keep the $ placeholders for parseUrl to fill from the request and the map.
        String withState = "'http://internal-$serverName?$queryString&test=$test'";
        assertEquals("http://internal-example.org?a=1&test=Hello", groovy("request.parseUrl(" + withState + ", [test: 'Hello'])"));
        assertEquals("http://internal-example.org?a=1&test=Hi", groovy(withState + ".parseUrl(request, [test: 'Hi'])"));
        assertEquals("http://x/echo?a=1", groovy("request.parseUrl('http://x/$matchingPath?$queryString')"));
        // A null query string fills in as empty, leaving a trailing "?".
        request.setQueryString(null);
        assertEquals("http://x/echo?", groovy("'http://x/$matchingPath?$queryString'.parseUrl(request)"));
        // Without a map, $test has no value.
        assertThrows(MissingPropertyException.class, () -> groovy("request.parseUrl(" + withState + ")"));
    }
}
