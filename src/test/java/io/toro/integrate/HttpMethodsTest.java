/*
 * Runs HttpMethods.http and soap against a loopback JDK HttpServer whose one handler records the
 * last request's method, raw query, headers and body in static fields and answers with the status,
 * content type and text the test has set. answerJson resets that answer before each test to a 200
 * JSON object. Every call goes through a GloopExecutionContext closed right after it, and the
 * helpers take the "response" model from the output, so tests check both that model and what the
 * server recorded. The same handler serves / and /secure, the latter behind basic auth, and
 * /redirect under / answers with a 302 to the root.
 */
package io.toro.integrate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.integrate.gloop.http.Config;
import io.toro.integrate.gloop.http.Request;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * HttpMethods.http and soap, as MainConfiguration builds them, against a loopback HTTP server that
 * records the last request and answers what the test sets.
 */
class HttpMethodsTest {

    private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    private static HttpServer server;
    private static String base;
    /**
     * Volatile because the handler writes these on the server's threads and the test thread reads
     * them after the call returns.
     */
    private static volatile int status;
    private static volatile String type;
    private static volatile String answer;
    private static volatile String method;
    private static volatile String query;
    private static volatile String body;
    private static volatile Headers headers;

    @BeforeAll
    static void start() throws IOException {
        HttpHandler handler = exchange -> {
            method = exchange.getRequestMethod();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            if (exchange.getRequestURI().getPath().equals("/redirect")) {
                // An absolute Location back to the root of this server.
                exchange.getResponseHeaders().add("Location", base + "/");
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] content = answer.getBytes(UTF_8);
                exchange.getResponseHeaders().add("Content-Type", type);
                // Every non-redirect answer sets cookie s=1, which the cookie check reads back.
                exchange.getResponseHeaders().add("Set-Cookie", "s=1; Path=/");
                exchange.sendResponseHeaders(status, content.length);
                exchange.getResponseBody().write(content);
            }
            exchange.close();
        };
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", handler);
        // The more specific /secure context takes its requests; only user u with password p
        // passes, anything else gets 401.
        server.createContext("/secure", handler).setAuthenticator(new BasicAuthenticator("test") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return "u".equals(user) && "p".equals(password);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        new MainConfiguration().httpMethods();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void answerJson() {
        status = 200;
        type = "application/json";
        answer = "{\"a\":\"b\"}";
    }

    /**
     * The sixth argument is passed as null; the context is closed after each call, before the
     * response model is checked.
     */
    private static GloopModel http(Request.Builder request, GloopModel auth, String returnAs, String responseType,
                                   boolean throwHttpExceptions) throws IOException {
        try (GloopExecutionContext context = new GloopExecutionContext()) {
            GloopModel output = HttpMethods.http(request.buildModel(), auth, returnAs, responseType,
                    throwHttpExceptions, null, context);
            return (GloopModel) output.get("response");
        }
    }

    private static GloopModel get(String returnAs, String responseType) throws IOException {
        return http(Request.builder().method("GET").uri(base + "/"), null, returnAs, responseType, false);
    }

    /**
     * Looks a key up in the model held under "content".
     */
    private static Object content(GloopModel response, String key) {
        return ((GloopModel) response.get("content")).get(key);
    }

    private static GloopModel model(String name, String key, String value) {
        GloopModel model = new GloopModel(name);
        model.setProperty(key, value);
        return model;
    }

    @Test
    void contentIsReturnedAsAsked() throws IOException {
        // The same body comes back as String, byte[] or InputStream, as returnAs names.
        assertEquals(answer, get("String", "Auto Detect").get("content"));
        assertArrayEquals(answer.getBytes(UTF_8), (byte[]) get("byte[]", "Auto Detect").get("content"));
        assertArrayEquals(answer.getBytes(UTF_8),
                ((InputStream) get("InputStream", "Auto Detect").get("content")).readAllBytes());
        // As a GloopObject, the JSON object's fields become model properties.
        assertEquals("b", content(get("GloopObject", "Json"), "a"));
        assertEquals("b", content(get("GloopObject", "Auto Detect"), "a"));
        type = "application/xml";
        // The root element r is not kept: its child a is read directly.
        answer = "<r><a>b</a></r>";
        assertEquals("b", content(get("GloopObject", "Xml"), "a"));
        assertEquals("b", content(get("GloopObject", "Auto Detect"), "a"));
        // without an XML or JSON content type, the content itself tells
        type = "text/plain";
        // The body is still the XML set above.
        assertEquals("b", content(get("GloopObject", "Auto Detect"), "a"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void requestPartsReachTheServerAndTheAnswerIsModelled() throws IOException {
        // The URI's own query p=1 is kept and q is added after it; the cookie goes out in a Cookie
        // header.
        GloopModel response = http(Request.builder().method("GET").uri(base + "/?p=1").parameter("q", "a b")
                .header("X-Test", "t").cookie("c", "v"), null, "String", null, false);
        assertEquals("GET", method);
        assertEquals("p=1&q=a+b", query);
        assertEquals("t", headers.getFirst("X-Test"));
        assertEquals("c=v", headers.getFirst("Cookie"));
        assertEquals(200, response.get("responseCode"));
        // Response headers and cookies come back as lists of models with name and value.
        List<GloopModel> answerHeaders = (List<GloopModel>) ((GloopModel) response.get("headers")).getValue();
        assertTrue(answerHeaders.stream().anyMatch(h -> "application/json".equals(h.get("value"))));
        List<GloopModel> cookies = (List<GloopModel>) ((GloopModel) response.get("cookies")).getValue();
        assertTrue(cookies.stream().anyMatch(c -> "s".equals(c.get("name")) && "1".equals(c.get("value"))));

        // parameters of a POST without a body make a form
        http(Request.builder().method("POST").uri(base + "/").parameter("q", "a b"), null, "String", null, false);
        assertEquals("q=a+b", body);
        assertTrue(headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));

        // a Gloop model body is written by the content type; with a body, parameters go to the query
        http(Request.builder().method("PUT").uri(base + "/").contentType("application/json").parameter("q", "1")
                .body(model("m", "x", "é")), null, "String", null, false);
        assertEquals("{\"x\":\"é\"}", body);
        assertEquals("q=1", query);
        // A Content-Type header picks the XML writer too, and the model name m becomes the root
        // element.
        http(Request.builder().method("POST").uri(base + "/").header("Content-Type", "application/xml")
                .body(model("m", "x", "y")), null, "String", null, false);
        assertEquals("<m><x>y</x></m>", body);
        assertEquals("application/xml", headers.getFirst("Content-Type"));
        // A plain string is sent as it is.
        http(Request.builder().method("POST").uri(base + "/").body("plain"), null, "String", null, false);
        assertEquals("plain", body);
    }

    @Test
    void basicAuthIsSent() throws IOException {
        GloopModel auth = model("auth", "username", "u");
        // Username and password in a model named auth go out as a Basic Authorization header.
        auth.setProperty("password", "p");
        Request.Builder secure = Request.builder().method("GET").uri(base + "/secure");
        assertEquals(200, http(secure, auth, "String", null, false).get("responseCode"));
        assertTrue(headers.getFirst("Authorization").startsWith("Basic "));
        // Without auth the 401 is returned in the model, since throwHttpExceptions is false.
        assertEquals(401, http(secure, null, "String", null, false).get("responseCode"));
    }

    @Test
    void redirectIsFollowedAsTheConfigSays() throws IOException {
        Request.Builder post = Request.builder().method("POST").uri(base + "/redirect");
        // Followed by default, and the server last saw a GET, so the POST became a GET on the
        // redirect.
        assertEquals(200, http(post, null, "String", null, false).get("responseCode"));
        assertEquals("GET", method);
        // The builder is reused with followRedirect off; now the 302 is returned and the POST was
        // the last request.
        post.config(Config.empty().toBuilder().followRedirect(false).build());
        assertEquals(302, http(post, null, "String", null, false).get("responseCode"));
        assertEquals("POST", method);
        // A GET is not followed either with this config.
        Request.Builder get = Request.builder().method("GET").uri(base + "/redirect")
                .config(Config.empty().toBuilder().followRedirect(false).build());
        assertEquals(302, http(get, null, "String", null, false).get("responseCode"));
    }

    @Test
    void serverErrorIsThrownOnlyWhenAsked() throws IOException {
        status = 500;
        // With throwHttpExceptions false a 500 is just a response code.
        assertEquals(500, get("String", null).get("responseCode"));
        // With it true the status comes back in an HttpResponseException.
        HttpResponseException e = assertThrows(HttpResponseException.class, () ->
                http(Request.builder().method("GET").uri(base + "/"), null, "String", null, true));
        assertEquals(500, e.getStatusCode());
    }

    /**
     * Posts to /soap, which the root handler serves; action, protocol and header come from the
     * caller, and the body is a model whose child item ends up in the Body element.
     */
    private static GloopModel soap(String action, String protocol, GloopModel header) throws Exception {
        try (GloopExecutionContext context = new GloopExecutionContext()) {
            GloopModel output = HttpMethods.soap(base + "/soap", null, action, "false", protocol, header,
                    model("body", "item", "x"), null, context);
            return (GloopModel) output.get("response");
        }
    }

    @Test
    void soapSendsAnEnvelopeAndParsesTheAnswer() throws Exception {
        type = "text/xml";
        // A SOAP 1.1 answer whose body holds price 5.
        answer = "<e:Envelope xmlns:e=\"" + SOAP11 + "\"><e:Body><price>5</price></e:Body></e:Envelope>";
        // A protocol of "false" gives SOAP 1.1: the action goes in a SOAPAction header, with
        // text/xml as content type.
        GloopModel response = soap("urn:get", "false", model("header", "token", "t"));
        assertEquals("POST", method);
        assertEquals("urn:get", headers.getFirst("SOAPAction"));
        assertTrue(headers.getFirst("Content-Type").startsWith("text/xml"));
        // The envelope uses the soapenv prefix, with the header model's children in Header and the
        // body model's children in Body.
        assertEquals("<soapenv:Envelope xmlns:soapenv=\"" + SOAP11 + "\"><soapenv:Header><token>t</token>"
                + "</soapenv:Header><soapenv:Body><item>x</item></soapenv:Body></soapenv:Envelope>", body);
        // The answer's content keeps the e:Body element name with its prefix.
        assertEquals("5", ((GloopModel) content(response, "e:Body")).get("price"));

        // With "soap12" there is no SOAPAction header; the action moves into the Content-Type
        // parameters and the 1.2 namespace is used.
        soap("urn:get", "soap12", null);
        assertEquals(null, headers.getFirst("SOAPAction"));
        assertTrue(headers.getFirst("Content-Type").matches("application/soap\\+xml;.*action=\"urn:get\".*"));
        // A null header still yields an empty Header element.
        assertEquals("<soapenv:Envelope xmlns:soapenv=\"" + SOAP12 + "\"><soapenv:Header></soapenv:Header>"
                + "<soapenv:Body><item>x</item></soapenv:Body></soapenv:Envelope>", body);
    }
}
