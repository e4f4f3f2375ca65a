package io.toro.integrate;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.http.ESBHttpClient;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Static helpers meant to be called on a String URI from Groovy. Each one delegates to the single
 * ESBHttpClient injected through the constructor.
 */
public final class HttpClientMethods {

    /**
     * Static so the static helpers can reach it. It stays null until Spring has constructed this
     * class, and any call made before that fails with a NullPointerException.
     */
    private static ESBHttpClient httpClient;

    @Autowired
    HttpClientMethods (final ESBHttpClient esbHttpClient) {
        // Each construction replaces the client used by all callers.
        HttpClientMethods.httpClient = esbHttpClient;
    }

    /**
     * Sends a http GET Request and will return a String
     *
     * Example
     *
     *    def messageEntity = "http://wsf.cdyne.com/WeatherWS/Weather.asmx".http()
     *
     * @param uri The uri to request
     *
     * @return The response message entity content as String
     *
     */
    @GloopParameter("The response message entity content as String")
    @GloopComment("<p>Send a HTTP GET Request</p>\n<p><b>Example Usage:</b></p>\n<pre>\n     def messageEntity = 'http://wsf.cdyne.com/WeatherWS/Weather.asmx'.http()\n</pre>")
    public static String http(@GloopParameter("The uri to request") final String uri) throws ToroException {
        // The cast selects the byte-array overload of invoke. A bare null would match both the
        // byte-array and the String overloads and would not compile. No params, headers or body
        // are sent.
        return httpClient.invoke(uri, null, null, (byte[])null);
    }

    /**
     * Sends a http POST request and will return a String
     *
     * Example
     *
     * def response = "http://www.example.com".http("<xml>Hello World</xml>")
     *
     * @param uri The uri to request
     * @param body The body content in String for the request
     *
     * @return The response message entity content as String
     *
     *
     */
    @GloopParameter("The response message entity content as String")
    @GloopComment("<p>Send a HTTP POST Request</p>\n<p><b>Example Usage:</b></p>\n<pre>\n     def response = \"http://www.example.com\".http(\"<xml>Hello World</xml>\")\n</pre>")
    public static String http(@GloopParameter("The uri to request") final String uri,
                              @GloopParameter("The body content in String for the request") final String body) throws ToroException {
        // Uses the String-body overload of invoke, with no params and no headers.
        return httpClient.invoke(uri, null, null, body);
    }

    /**
     * Sends a http POST request and will return a String
     *
     * Example
     *  
     * boolean success = false
     * def response = "http://www.example.com".http(){
     *     if(success)
     *         "Successful" //This returns the string even without the keyword return
     *     else
     *         "Failed to Authenticate"
     * }
     *
     * @param uri The uri to request
     * @param body The body content in Closure of return type String for the request
     *
     * @return The response message entity content as String
     */
    @GloopParameter("String The response message entity content as String")
    @GloopComment("<p>Send a HTTP POST Request</p>\n<p><b>Example Usage:</b></p>\n<pre>\n         boolean success = false;\n         def response = \"http://www.example.com\".http(){\n             if(success)\n                 \"Successful\" //This returns the string even without the keyword return\n             else\n                 \"Failed to Authenticate\"\n         }\n</pre>")
    public static String http(@GloopParameter("The uri to request") final String uri,
                              @GloopParameter("The body content in Closure of return type String for the request") final Closure<String> body) throws ToroException {
        // The closure runs on the caller's thread before any request is made. If it throws,
        // nothing is sent, and a null closure fails here. This uses the two-argument invoke.
        return httpClient.invoke(uri, body.call());
    }

    /**
     *
     * Sends a http request using parameters and will return a String
     *
     *  Example
     *
     *  def properties = [ method: "POST", email : "yourEmail@example.com", password : "helloWorld" ]
     *  def response = "https://www.example.com/login".http ( properties )
     *
     * @param uri The uri to request
     * @param params Optional properties for request
     *
     * @return The response message entity content as String
     *
     */
    @GloopParameter("String The response message entity content as String")
    @GloopComment("<p>Send a HTTP Request</p>\n<p><b>Example Usage:</b></p>\n<pre>\n     def properties = [ method: \"POST\", email : \"yourEmail@example.com\", password : \"helloWorld\" ] </br>\n     def response = \"https://www.example.com/login\".http ( properties )\n</pre>")
    public static String http(@GloopParameter("The uri to request") final String uri,
                              @GloopParameter("Optional properties for request") final Map params) throws ToroException {
        // Same as the three-map form with no headers and no body. The params map is passed through
        // unchanged.
        return httpClient.invoke(uri, params, null, (byte[])null);
    }

    /**
     *
     * Sends a http request using parameters and will return a String
     *
     *  Example
     *
     *  def properties = [ method: "POST", email : "yourEmail@example.com", password : "helloWorld" ]
     *  def header = [ "Content-Type" : "text/xml", "Connection" : "keep-alive" ]
     *  def response = "https://www.example.com/login".http ( properties, header )
     *
     * @param uri The uri to request
     * @param params Optional properties for request
     * @param headers Optional header for request
     *
     * @return The response message entity content as String
     *
     */
    @GloopParameter("String The response message entity content as String")
    @GloopComment("<p>Send a HTTP Request</p>\n<p><b>Example Usage:</b></p>\n<pre>\n     def properties = [ method: \"POST\", email : \"yourEmail@example.com\", password : \"helloWorld\" ]\n     def header = [ \"Content-Type\" : \"text/xml\", \"Connection\" : \"keep-alive\" ]\n     def response = \"https://www.example.com/login\".http ( properties, header )\n</pre>")
    public static String http(@GloopParameter("The uri to request") final String uri,
                              @GloopParameter("Optional properties for request") final Map params,
                              @GloopParameter("Optional header for request") final Map headers) throws ToroException {
        return httpClient.invoke(uri, params, headers, (byte[])null);
    }

    /**
     *
     * Sends a http request using parameters and will return a String
     *
     *  Example
     *
     *  def properties = [ method: "POST", email : "yourEmail@example.com", password : "helloWorld" ]
     *  def header = [ "Content-Type" : "text/xml", "Connection" : "keep-alive" ]
     *  def response = "https://www.example.com/login".http ( properties, header, "<xml>Hello World</xml>" )
     *
     * @param uri The uri to request
     * @param params Optional properties for request
     * @param headers Optional header for request
     * @param body The body content in String for the request
     *
     * @return The response message entity content as String
     *
     *
     */
    @GloopParameter("String The response message entity content as String")
    @GloopComment("<p>Send a HTTP Request</p>\n<p><b>Example Usage:</b></p>\n<pre>\n     def properties = [ method: \"POST\", email : \"yourEmail@example.com\", password : \"helloWorld\" ]\n     def header = [ \"Content-Type\" : \"text/xml\", \"Connection\" : \"keep-alive\" ]\n     def response = \"https://www.example.com/login\".http ( properties, header, \"<xml>Hello World</xml>\" )\n</pre>")
    public static String http(@GloopParameter("The uri to request") final String uri,
                              @GloopParameter("Optional properties for request") final Map params,
                              @GloopParameter("Optional header for request") final Map headers,
                              @GloopParameter("The body content in String for the request") final String body) throws ToroException {
        // The String-body overload sends the body in UTF-8, as the other forms do; a null body stays null.
        return httpClient.invoke(uri, params, headers, body);
    }

    /**
     *
     * Sends a http request using parameters and will return a String
     *
     *  Example
     *
     * def properties = [ method: "POST", email : "yourEmail@example.com", password : "helloWorld" ]
     * def header = [ "Content-Type" : "text/xml", "Connection" : "keep-alive" ]
     * boolean success = header != null
     * def response = "https://www.example.com/login".http ( properties, header, {
     *     if( success )
     *         "Successful" //This returns the string even without the keyword return
     *     else
     *         "Failed to Authenticate"
     * } )
     *
     * @param uri The uri to request
     * @param params Optional properties for request
     * @param headers Optional header for request
     * @param body The body content in Closure of return type String content for the request
     *
     * @return The response message entity content as String
     *
     */
    @GloopParameter("String The response message entity content as String")
    @GloopComment("<p>Send a HTTP Request</p>\n<p><b>Example Usage:</b><p>\n<pre>\n     def properties = [ method: \"POST\", email : \"yourEmail@example.com\", password : \"helloWorld\" ]\n     def header = [ \"Content-Type\" : \"text/xml\", \"Connection\" : \"keep-alive\" ]\n     boolean success = header != null\n     def response = \"https://www.example.com/login\".http ( properties, header, {\n         if( success )\n             \"Successful\" //This returns the string even without the keyword return\n         else\n             \"Failed to Authenticate\"\n     } )\n\n</pre>")
    public static String http(@GloopParameter("The uri to request") final String uri,
                              @GloopParameter("Optional properties for request") final Map params,
                              @GloopParameter("Optional header for request") final Map headers,
                              @GloopParameter("The body content in Closure of return type String content for the request") final Closure<String> body) throws ToroException {
        // Here the closure result goes to the String-body overload, not through getBytes(). The
        // closure is called before the request, and a null closure fails here.
        return httpClient.invoke(uri, params, headers, body.call());
    }

    /**
     *
     * Sends a http request using parameters and will return a String
     *
     *  Example
     *
     * def properties = [ method: "POST", email : "yourEmail@example.com", password : "helloWorld" ]
     * def header = [ "Content-Type" : "text/xml", "Connection" : "keep-alive" ]
     * def body = "This is an example body in bytes"
     * def response = "https://www.example.com/login".http ( properties, header, body.getBytes() )
     *
     * @param uri The uri to request
     * @param params Optional properties for request
     * @param headers Optional header for request
     * @param body The body content in bytes for the request
     *
     * @return The response message entity content as String
     *
     */
    @GloopParameter("String The response message entity content as String")
    @GloopComment("<p>Send a HTTP Request</p>\n<p><b>Example Usage:</b></p>\n<pre>\n     def properties = [ method: \"POST\", email : \"yourEmail@example.com\", password : \"helloWorld\" ]\n     def header = [ \"Content-Type\" : \"text/xml\", \"Connection\" : \"keep-alive\" ]\n     def body = \"This is an example body in bytes\"\n     def response = \"https://www.example.com/login\".http ( properties, header, body.getBytes() )\n</pre>")
    public static String http(@GloopParameter("The uri to request") final String uri,
                              @GloopParameter("Optional properties for request") final Map params,
                              @GloopParameter("Optional header for request") final Map headers,
                              @GloopParameter("The body content in bytes for the request") final byte[] body) throws ToroException {
        // The array is handed over as it is, so its encoding is whatever the caller used to
        // produce it.
        return httpClient.invoke(uri, params, headers, body);
    }

}
