package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.http.ESBHTTPUtils;
import io.toro.integrate.core.http.HttpProxyService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class contains methods that allows groovy scripts or groovy classes in TORO Integrate to
 * proxy local HTTP requests to other webservers.
 *
 */
public final class ProxyRequestMethods {
    /**
     * Static so the static Groovy-facing methods can reach it. It is set only by the constructor
     * and stays null until the container builds an instance, so proxy calls require that
     * construction to have happened first.
     */
    private static HttpProxyService proxyService;

    /**
     * Spring injects the service through this constructor. Because the assignment writes to a
     * static field, a later construction replaces the service for every caller.
     */
    @Autowired
    ProxyRequestMethods(HttpProxyService httpProxyService) {
        ProxyRequestMethods.proxyService = httpProxyService;
    }


    /**
     * <p>A method used to proxy an incoming HTTP request to another server. Redirects here
     * will be followed. Remember to pass in the target url parameter with single quotes in groovy.
     * </p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *    request.proxy( response, 'http://internal-api-server.com/$matchingPath')
     * </pre>
     *
     * @param thisRequest The original request
     * @param thisResponse The original response
     * @param targetUrl The URL of the target service
     * @return the HttpServletRequest
     */
    @GloopComment(
        "<p>A method used to proxy an incoming HTTP request to another server. Read more about the proxy feature <a\n"
        + "href=\"http://docs.example/guide/proxying-a-legacy-api\">here</a>.\n"
        + "Redirects here\n"
        + "will be followed. Remember to pass in the target url parameter with single quotes in groovy. </p> <p><b>Example\n"
        + "usage:</b></p>\n"
        + "<pre>\n"
        + "   request.proxy( response, 'http://internal-api-server.com/$matchingPath')\n"
        + "</pre>" )
    @GloopParameter("The original request")
    public static HttpServletRequest proxy(@GloopParameter("The Original HTTP Request") HttpServletRequest thisRequest,
                        @GloopParameter("The Original HTTP response") HttpServletResponse thisResponse,
                        @GloopParameter( "The target URL. This URL can be a groovy template string that TORO Integrate will then use to\n"
                                      + "    try and generate a new URL using runtime parameters from the original request")
                        String targetUrl ) throws Exception {

        // Request-first form with redirects followed by default; it forwards to the request-first
        // four-argument overload.
        return proxy( thisRequest, thisResponse, targetUrl, true );
    }

    /**
     * <p>A method used to proxy an incoming HTTP request to another server.
     * </p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *    request.proxy( response, 'http://internal-api-server.com/$matchingPath', false)
     * </pre>
     *
     * @param thisRequest The original request
     * @param thisResponse The original response
     * @param targetUrl The URL of the target service
     * @param followRedirects A boolean stating whether the proxy will follow a redirect response
     * @return the HttpServletRequest
     */
    @GloopComment(
        "<p>A method used to proxy an incoming HTTP request to another server. Read more about the proxy feature\n"
        + "<a href=\"http://docs.example/guide/proxying-a-legacy-api\">here</a>.\n"
        + "</p>\n"
        + "<p><b>Example usage:</b></p>\n"
        + "<pre>\n"
        + "   request.proxy( response, 'http://internal-api-server.com/$matchingPath', false)\n"
        + "</pre>" )
    @GloopParameter("The original request")
    public static HttpServletRequest proxy(@GloopParameter("The Original HTTP Request") HttpServletRequest thisRequest,
                                           @GloopParameter("The Original HTTP response") HttpServletResponse thisResponse,
                                           @GloopParameter( "The target URL. This URL can be a groovy template string that TORO Integrate will then use to\n"
                                                                    + "    try and generate a new URL using runtime parameters from the original request")
                                           String targetUrl,
                                           @GloopParameter( "A boolean stating whether the proxy will follow a redirect response" )
                                           boolean followRedirects ) throws Exception {

        // Only reorders arguments into the URL-first four-argument form, which is the one overload
        // that touches proxyService. The overloads are told apart only by the order of the String
        // and request parameters. Passing the arguments in this method's own order would bind back
        // to this method and recurse without end.
        return proxy( targetUrl, thisRequest, thisResponse, followRedirects );
    }

    /**
     * <p>A method used to proxy an incoming HTTP request to another server. Redirects here
     * will be followed. Remember to pass in the target url parameter with single quotes in groovy.</p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *    'http://internal-api-server.com/$matchingPath'.proxy( request, response )
     * </pre>
     *
     * @param targetUrl The URL of the target service
     * @param thisRequest The original request
     * @param thisResponse The original response
     * @return the HttpServletRequest
     */
    @GloopComment(
        "<p>A method used to proxy an incoming HTTP request to another server. Read more about the proxy feature <a\n"
        + "href=\"http://docs.example/guide/proxying-a-legacy-api\">here</a>.\n"
        + "Redirects here\n"
        + "will be followed. Remember to pass in the target url parameter with single quotes in groovy.</p> <p><b>Example\n"
        + "usage:</b></p>\n"
        + "<pre>\n"
        + "   'http://internal-api-server.com/$matchingPath'.proxy( request, response )\n"
        + "</pre>" )
    @GloopParameter("The original request")
    public static HttpServletRequest proxy(
                    @GloopParameter( "The target URL. This URL can be a groovy template string that TORO Integrate will then use to\n"
                                     + "    try and generate a new URL using runtime parameters from the original request")
                    String targetUrl,
                    @GloopParameter("The Original HTTP Request") HttpServletRequest thisRequest,
                    @GloopParameter("The Original HTTP response") HttpServletResponse thisResponse ) throws Exception {
        // Defaults followRedirects to true and reaches the URL-first four-argument form by way of
        // the request-first one. As a result, all three shorter proxy overloads end at the same
        // call.
        return proxy( thisRequest, thisResponse, targetUrl, true );
    }

    /**
     * <p>A method used to proxy an incoming HTTP request to another server.</p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *    'http://internal-api-server.com/$matchingPath.proxy( request, response, false )
     * </pre>
     *
     * @param targetUrl The URL of the target service
     * @param request The original request
     * @param response The original response
     * @param followRedirects A boolean stating whether the proxy will follow a redirect response from targetUrl.
     * @return the HttpServletRequest
     */
    @GloopComment(
        "<p>A method used to proxy an incoming HTTP request to another server. Read more about the proxy feature\n"
        + "<a href=\"http://docs.example/guide/proxying-a-legacy-api\">here</a>.</p>\n"
        + "<p><b>Example usage:</b></p>\n"
        + "<pre>\n"
        + "   'http://internal-api-server.com/$matchingPath.proxy( request, response, false )\n"
        + "</pre>" )
    @GloopParameter("The original request")
    public static HttpServletRequest proxy(
                    @GloopParameter( "The target URL. This URL can be a groovy template string that TORO Integrate will then use to\n"
                                     + "    try and generate a new URL using runtime parameters from the original request" ) String targetUrl,
                    @GloopParameter("The Original HTTP Request") HttpServletRequest request,
                    @GloopParameter("The Original HTTP response") HttpServletResponse response,
                    @GloopParameter( "A boolean stating whether the proxy will follow a redirect response" ) boolean followRedirects )
        throws Exception {
        // The template is expanded against the incoming request before proxying, with null state,
        // so only values the helper derives from the request can be filled in. Exceptions from
        // expansion or from the proxy service propagate unchanged. The returned request is
        // whatever the service returns.
        return proxyService.proxy( request, response, parseUrl( request, targetUrl ), followRedirects );
    }


    /**
     * <p>Returns the part of the request URL that was not used to match the URL to the RequestMapping
     * annotations on your code.</p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *    def urlPart = request.getMatchingPathPart()
     * </pre>
     *
     * @param request The original request
     * @return the part of the url
     */
    @GloopComment(
        "<p>Returns the part of the request URL that was not used to match the URL to the RequestMapping annotations on\n"
        + "your code. Read more\n"
        + "<a href=\"http://docs.example/guide/proxying-a-legacy-api\">here</a>.</p>\n"
        + "<p><b>Example usage:</b></p>\n"
        + "<pre>\n"
        + "   def urlPart = request.getMatchingPathPart()\n"
        + "</pre>" )
    @GloopParameter("part of the url")
    public static String getMatchingPathPart(@GloopParameter("The Original HTTP Request") HttpServletRequest request) {
        // Pure delegation; the path extraction lives in ESBHTTPUtils, and this method adds no
        // handling of its own.
        return ESBHTTPUtils.getOriginalPath(request);
    }


    /**
     * <p>Parses the HTTP Request URL to something else, using a Groovy String template.</p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *    def newUrl = request.parseUrl('http://internal-$serverName?$queryString&test=$test', [ test : 'Hello'] )
     * </pre>
     *
     * @param request the http request
     * @param urlTemplate the target URL template
     * @param state map of additional template variables
     *
     * @return newUrl - the processed URL string
     */
    @GloopComment(
        "<p>Parses the HTTP Request URL to something else, using a Groovy String template. Read more <a\n"
        + "href=\"http://docs.example/guide/proxying-a-legacy-api\">here</a>.</p>\n"
        + "<p><b>Example\n"
        + "usage:</b></p>\n"
        + "<pre>\n"
        + "   def newUrl = request.parseUrl('http://internal-$serverName?$queryString&test=$test', [ test : 'Hello'] )\n"
        + "</pre>" )
    @GloopParameter("The processed URL string")
    public static String parseUrl(
        @GloopParameter("The Original HTTP Request") HttpServletRequest request,
        @GloopParameter("The target Groovy template string") String urlTemplate,
        @GloopParameter("An optional list of additional variables to pass to the string template engine") Map state)
        throws Exception {
        // Request-first order, so Groovy can call it on the request as the example shows. State is
        // passed through unchanged. It may be null, as the two-argument forms and proxy already
        // pass.
        return ESBHTTPUtils.convertUrl( request, urlTemplate, state );
    }

    /**
     * <p>Parses the HTTP Request URL to something else, using a Groovy String template.</p>
     *
     * <b>Example usage:</b>
     *
     * <pre>
     *    def newUrl = request.parseUrl('http://internal-$serverName?$queryString' )
     * </pre>
     *
     * @param request the http request
     * @param urlTemplate the target URL template
     *
     * @return newUrl - the processed URL string
     */
    @GloopComment(
        "<p>Parses the HTTP Request URL to something else, using a Groovy String template. Read more <a\n"
        + "href=\"http://docs.example/guide/proxying-a-legacy-api\">here</a>.</p>\n"
        + "<b>Example\n"
        + "usage:</b>\n"
        + "<pre>\n"
        + "   def newUrl = request.parseUrl('http://internal-$serverName?$queryString' )\n"
        + "</pre>" )
    @GloopParameter("The processed URL string")
    public static String parseUrl(
        @GloopParameter("The Original HTTP Request") HttpServletRequest request,
        @GloopParameter("The target Groovy template string") String urlTemplate) throws Exception {
        // Null state means no extra template variables. The proxy overloads rely on the same
        // convention, so the helper must keep accepting null.
        return ESBHTTPUtils.convertUrl( request, urlTemplate, null );
    }

    /**
     * <p>Parses the HTTP Request URL to something else, using a Groovy String template.</p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *    def newUrl = 'http://internal-$serverName?$queryString&test=$test'.parseUrl( request, [ test : 'Hello'] )
     * </pre>
     *
     * @param urlTemplate the target URL template
     * @param request the http request
     * @param state map of additional template variables
     *
     * @return newUrl - the processed URL string
     */
    @GloopComment(
        "<p>Parses the HTTP Request URL to something else, using a Groovy String template. Read more <a\n"
        + "href=\"http://docs.example/guide/proxy-to-existing-apis\">here</a>.</p>\n"
        + "<p><b>Example usage:</b></p>\n"
        + "<pre>\n"
        + "   def newUrl = 'http://internal-$serverName?$queryString&test=$test'.parseUrl( request, [ test : 'Hello'] )\n"
        + "</pre>" )
    @GloopParameter("The processed URL string")
    public static String parseUrl(
        @GloopParameter("The target Groovy template string") String urlTemplate,
        @GloopParameter("The Original HTTP Request") HttpServletRequest request,
        @GloopParameter("An optional list of additional variables to pass to the string template engine") Map state)
        throws Exception {
        // Template-first order, so Groovy can call it on the URL string. It otherwise matches the
        // request-first version with state.
        return ESBHTTPUtils.convertUrl( request, urlTemplate, state );
    }

    /**
     * <p>Parses the HTTP Request URL to something else, using a Groovy String template.</p>
     *
     * <p><b>Example usage:</b></p>
     *
     * <pre>
     *    def newUrl = 'http://internal-$serverName?$queryString'.parseUrl( request )
     * </pre>
     *
     * @param urlTemplate the target URL template
     * @param request the http request
     *
     * @return newUrl - the processed URL string
     */
    @GloopComment(
        "<p>Parses the HTTP Request URL to something else, using a Groovy String template. Read more <a\n"
        + "href=\"http://docs.example/guide/proxying-a-legacy-api\">here</a>.</p>\n"
        + "<p><b>Example\n"
        + "usage:</b></p>\n"
        + "<pre>\n"
        + "   def newUrl = 'http://internal-$serverName?$queryString'.parseUrl( request )\n"
        + "</pre>" )
    @GloopParameter("The processed URL string")
    public static String parseUrl(
        @GloopParameter("The target Groovy template string") String urlTemplate,
        @GloopParameter("The Original HTTP Request") HttpServletRequest request) throws Exception {
        // Same as the two-argument request-first form with the arguments reversed; null again
        // stands for no extra variables.
        return ESBHTTPUtils.convertUrl( request, urlTemplate, null );
    }
}
