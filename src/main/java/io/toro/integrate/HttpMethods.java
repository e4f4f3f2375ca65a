package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.engine.GloopExecutionContext;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.gloop.http.Auth;
import io.toro.integrate.gloop.http.GloopHttpContextFactory;
import io.toro.integrate.gloop.http.GloopHttpRequestFactory;
import io.toro.integrate.gloop.http.GloopResponseHandlerFactory;
import io.toro.integrate.gloop.http.Request;
import io.toro.integrate.gloop.http.ReturnType;
import io.toro.integrate.gloop.http.Trackable;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedList;
import java.util.function.Supplier;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.springframework.http.HttpMethod;

/**
 * Gloop-facing HTTP and SOAP services. All state is static but is assigned in the constructor, so
 * some instance must be constructed before http or soap runs. Each new instance replaces the
 * factories for every caller.
 */
public final class HttpMethods {

    private static final Logger logger = new ESBLogger(HttpMethods.class);

    private static final String REQUEST_META_NAME = "request#io.toro.integrate.http.Request{\n" +  // Request as metadata name.
            "}";

    private static final String RESPONSE_META_NAME = "response#io.toro.integrate.http.Response{\n" + // Response as metadata name.
            "}";

    private static final String AUTH_META_NAME = "auth#io.toro.integrate.http.Auth{\n" + // Auth as metadata name.
            "}";

    private static final String TRACKABLE_META_NAME = "trackable#io.toro.integrate.tracker.Trackable{\n" +
            "}"; // TrackerInfo as metadata name.

    private static GloopHttpRequestFactory requestFactory;

    private static GloopResponseHandlerFactory responseHandlerFactory;

    private static GloopHttpContextFactory httpClientContextFactory;

    private static Supplier<HttpClientBuilder> httpClientBuilder;

    public HttpMethods(GloopHttpRequestFactory requestFactory,
                       GloopResponseHandlerFactory responseHandlerFactory,
                       GloopHttpContextFactory httpClientContextFactory,
                       Supplier<HttpClientBuilder> httpClientBuilder) {
        this.requestFactory = requestFactory;
        this.responseHandlerFactory = responseHandlerFactory;
        this.httpClientContextFactory = httpClientContextFactory;
        this.httpClientBuilder = httpClientBuilder;
    }

    @GloopObjectParameter("output{\n" +
            "response#io.toro.integrate.http.Response{\n" +
            "}\n" +
            "}")
    @GloopComment("Make an http request, and parse the xml/json response into a gloop model")
    public static GloopModel http(@GloopParameter("HTTP request to be executed")
                                  @GloopObjectParameter(REQUEST_META_NAME) GloopModel requestModel,
                                  @GloopParameter("Authentication model to be used for the request")
                                  @GloopObjectParameter(AUTH_META_NAME) GloopModel authModel,
                                  @GloopParameter(value = "Return As",
                                          choices = {"InputStream", "String", "byte[]", "GloopObject"},
                                          defaultValue = "String")
                                         String returnAs,
                                  @GloopParameter(value = "Response Type",
                                          choices = {"Xml", "Json", "Auto Detect"},
                                          defaultValue = "Auto Detect")
                                        String responseType,
                                  @GloopParameter(value = "Boolean stating whether the exceptions should be thrown if HTTP response code" +
                                          " >= 500",
                                          defaultValue = "false")
                                        boolean throwHttpExceptions,
                                  @GloopParameter("Tracking metadata to be used by Integrate's tracker engine")
                                  @GloopObjectParameter(TRACKABLE_META_NAME) GloopModel trackableModel,
                                  GloopExecutionContext context) throws IOException {
        // Instantiate the request.
        Request request = Request.fromModel(requestModel);
        // Fill the cookie store with the request's named cookies.
        BasicCookieStore cookieStore = new BasicCookieStore();
        // Cookies without a name are dropped before the store is filled, because a client cookie
        // needs a name. Only name, value, expiry, path and secure flag are copied across; the
        // domain is the request's host, as a cookie without a domain is never sent.
        request.getCookies().stream()
                .filter(c -> c.getName() != null)
                .map(c -> {
                    BasicClientCookie cookie = new BasicClientCookie(c.getName(), c.getValue());
                    cookie.setDomain(request.getUri().getHost());
                    cookie.setExpiryDate(c.getExpiryDate());
                    cookie.setPath(c.getPath());
                    cookie.setSecure(c.isSecure());
                    return cookie;
                })
                .forEach(cookieStore::addCookie);
        // Set up our client, with the follow redirect preferences as set on the Request.
        RedirectStrategy redirectStrategy = new LaxRedirectStrategy();
        // The lax strategy follows redirects for GET, HEAD, POST and DELETE. With follow-redirect
        // off, a strategy that follows none is used.
        if (!request.getConfig().isFollowRedirect()) {
            redirectStrategy = new DefaultRedirectStrategy() {
                @Override
                public boolean isRedirected(HttpRequest req, HttpResponse response, HttpContext ctx) {
                    return false;
                }
            };
        }
        // Build the client with the cookie store and redirect strategy.
        CloseableHttpClient httpclient = httpClientBuilder.get()
                .setDefaultCookieStore(cookieStore)
                .setRedirectStrategy(redirectStrategy)
                .build();
        // Get the target host
        URI uri = request.getUri();
        HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        Auth auth = Auth.fromModel(authModel);
        Trackable trackerInfo = Trackable.fromModel(trackableModel);
        // Get our http client context.
        HttpContext httpContext = httpClientContextFactory.create(
                auth, host, trackerInfo
        );
        // Create the Apache http request from the request.
        HttpRequest httpRequest = requestFactory.create(request);
        // Find the proper return type.
        ReturnType returnType = ReturnType.fromString(returnAs).orElse(ReturnType.STRING);
        // An unknown or null returnAs has already fallen back to STRING. A Gloop object result is
        // narrowed only for the exact strings "Xml" and "Json"; "Auto Detect" or any other value
        // keeps the generic GLOOP_OBJECT.
        if (returnType == ReturnType.GLOOP_OBJECT) {
            // Narrow the Gloop object return type according to the selected response type.
            if ("Xml".equals(responseType)) {
                returnType = ReturnType.XML_GLOOP_OBJECT;
            } else if ("Json".equals(responseType)) {
                returnType = ReturnType.JSON_GLOOP_OBJECT;
            }
        }
        // Build the response handler, which will parse the Http response into the expected return type.
        ResponseHandler<GloopModel> handler = responseHandlerFactory.create(
                returnType, httpContext, context,
                throwHttpExceptions
        );
        try {
            // Execute the request.
            GloopModel body = httpclient.execute(
                    host, httpRequest, handler, httpContext
            );
            // Use the parsed response body as the value of the output model.
            LinkedList<GloopObject> outputValue = new LinkedList<>();
            // The parsed body is held both as the model's single list value and as its "response"
            // property, matching the output doc declared on this method.
            outputValue.add(body);
            // Build the final GloopModel to be returned as the result of this execution.
            GloopModel outputModel = new GloopModel("output", outputValue);
            outputModel.setProperty("response", body);
            // Return the output model of this execution, which will have a single "response" property.
            return outputModel;
        } finally {
            // The client is never closed here. It is handed to the execution context to close
            // later, whether execute returned or threw.
            context.addCloseable(httpclient);
        }
    }

    @GloopObjectParameter("output{\n" +
            "response#io.toro.integrate.http.Response{\n" +
            "}\n" +
            "}")
    public static GloopModel soap(@GloopParameter("URL to Request") String url,
                                  @GloopObjectParameter(AUTH_META_NAME) GloopModel authModel,
                                  @GloopParameter(value = "SOAP Action", defaultValue = "") String soapAction,
                                  @GloopParameter(value = "Is this an RPC operation", defaultValue = "false") String style,
                                  @GloopParameter(value = "Is this a SOAP 1.2 operations", defaultValue = "false") String soapProtocol,
                                  @GloopParameter("Message Header") GloopModel messageHeader,
                                  @GloopParameter("Message body") GloopModel messageBody,
                                  @GloopObjectParameter(TRACKABLE_META_NAME) GloopModel trackable,
                                  GloopExecutionContext context) throws Exception {
        // Build the SOAP envelope model.
        GloopModel env = buildSoapEnvelopModel(soapProtocol);
        // Set the header values.
        if (messageHeader != null) {
            // The header child is looked up as "soapenv_Header"; this key must stay in step with
            // the child built in buildSoapEnvelopModel.
            GloopModel header = (GloopModel) env.getProperty("soapenv_Header");
            header.addProperties(messageHeader.getGloopProperties());
        }
        // Set the body values.
        if (messageBody != null) {
            // Same lookup rule as the header, for "soapenv_Body".
            GloopModel body = (GloopModel) env.getProperty("soapenv_Body");
            body.addProperties(messageBody.getGloopProperties());
        }
        // Build the Request. First, the Request.Builder.
        Request.Builder requestBuilder = Request.builder()
                .method(HttpMethod.POST);
        // Only the exact value "soap12" selects SOAP 1.2. Any other value, including the default
        // "false", sends SOAP 1.1 with a text/xml content type and a SOAPAction header, where a
        // null action becomes an empty header. For 1.2 the action is a content type parameter
        // instead, e.g. "urn:x" gives application/soap+xml;charset=UTF-8;action="urn:x".
        if (!"soap12".equals(soapProtocol)) {
            if (soapAction == null) soapAction = "";
            requestBuilder.contentType("text/xml;charset=UTF-8");
            requestBuilder.header("SOAPAction", soapAction);
        } else {
            requestBuilder.contentType("application/soap+xml;charset=UTF-8"
                    + ";action=\"" + soapAction + "\"");
        }
        requestBuilder.uri(url);
        requestBuilder.method("POST");
        requestBuilder.body(env);
        // Execute the request as a Gloop object parsed from Xml.
        return HttpMethods.http(
                requestBuilder.buildModel(),
                authModel, "GloopObject",
                "Xml", false,
                trackable, context
        );
    }

    /**
     * Builds an empty envelope with header and body children, all marked required and sharing one
     * namespace. "soap12" picks the SOAP 1.2 envelope namespace; any other value picks 1.1. The
     * header is always present, even when no header values are given.
     */
    private static GloopModel buildSoapEnvelopModel(String soapProtocol) {
        GloopModel envelope = new GloopModel("soapenv:Envelope", true);
        String namespace = "http://schemas.xmlsoap.org/soap/envelope/";
        if ("soap12".equals(soapProtocol)) {
            namespace = "http://www.w3.org/2003/05/soap-envelope";
        }
        envelope.setNamespaceUri(namespace);
        envelope.setRequired(true);
        // Create the header model.
        GloopModel header = new GloopModel("soapenv:Header", true);
        header.setRequired(true);
        header.setNamespaceUri(namespace);
        envelope.addChild(header);
        // Create the body model.
        GloopModel body = new GloopModel("soapenv:Body", true);
        body.setRequired(true);
        body.setNamespaceUri(namespace);
        envelope.addChild(body);
        // Return the built instance.
        return envelope;
    }
}
