/*
 * Models an HTTP request in two directions. Request.fromModel reads a Gloop model into a read-only
 * view with method, URI, content type, headers, cookies, parameters, body and config. The nested
 * Builder collects the same parts and writes them into a fresh model referencing the Request type.
 * Both sides use the same property keys. The keyTo methods return key paths, starting with the
 * request key, that locate these properties inside a larger model.
 */
package io.toro.integrate.gloop.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.gloop.object.property.GloopObjectObject;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Represents a HTTP request.
 *
 */
public final class Request {

    public static final String QUALIFIED_GLOOP_NAME = "io.toro.integrate.http.Request";
    public static final String KEY_REQUEST = "request";
    private static final String KEY_METHOD = "method";
    private static final String KEY_URI = "uri";
    private static final String KEY_CONTENT_TYPE = "contentType";
    private static final String KEY_HEADERS = "headers";
    private static final String KEY_COOKIES = "cookies";
    private static final String KEY_PARAMS = "parameters";
    private static final String KEY_BODY = "body";
    private static final String KEY_CONFIG = "config";

    private final HttpMethod method;
    private final CharSequence uri;
    private final CharSequence contentType;
    private final List<Header> headers;
    private final List<Cookie> cookies;
    private final GloopModel parameters;
    private final Object body;
    private final Config config;

    private Request(GloopModel model) {
        // HttpMethod.resolve returns null for a name it does not know, so an unrecognised method
        // leaves method null rather than failing here.
        this.method = HttpMethod.resolve(Models.<String>getRequiredProperty(KEY_METHOD, model));
        this.uri = Models.getRequiredProperty(KEY_URI, model);
        this.contentType = Models.getProperty(KEY_CONTENT_TYPE, model);
        this.parameters = Models.<GloopModel>getProperty(KEY_PARAMS, model);
        this.body = Models.getProperty(KEY_BODY, model);

        // Header entries whose model value is null are skipped before conversion; cookies below
        // are filtered the same way.
        GloopModel headerModel = Models.getProperty(KEY_HEADERS, model);
        Collection<GloopModel> headerModelValues = Models.getValue(headerModel, Collections.emptyList());
        this.headers = headerModelValues.stream()
                .filter(m -> m.getValue() != null)
                .map(Header::fromModel)
                .collect(Collectors.toList());

        GloopModel cookieModel = Models.getProperty(KEY_COOKIES, model);
        Collection<GloopModel> cookieModelValues = Models.getValue(cookieModel, Collections.emptyList());
        this.cookies = cookieModelValues.stream()
                .filter(m -> m.getValue() != null)
                .map(Cookie::fromModel)
                .collect(Collectors.toList());

        GloopModel configModel = Models.getProperty(KEY_CONFIG, model);
        // An absent config property falls back to Config.empty() instead of leaving the field
        // null.
        this.config = configModel != null ? Config.fromModel(configModel) : Config.empty();
    }

    public static Request fromModel(GloopModel model) {
        Preconditions.checkArgument(model != null, "null model");
        return new Request(model);
    }

    public HttpMethod getMethod() {
        return method;
    }

    /**
     * The URI is parsed on every call; text that is not valid URI syntax makes URI.create throw
     * IllegalArgumentException.
     */
    public URI getUri() {
        return URI.create(uri.toString());
    }

    public String getContentType() {
        if (contentType == null) {
            return null;
        }
        return contentType.toString();
    }

    /**
     * The contentType property wins. Only when it is null is the first header named exactly
     * Content-Type used, compared case-sensitively, and null comes back if neither exists. For
     * example, a null contentType plus a header Content-Type: application/json gives
     * application/json. Malformed text makes parseMediaType throw.
     */
    public MediaType resolveMediaType() {
        Optional<MediaType> requestContentType = Optional.ofNullable(this.getContentType())
                .map(MediaType::parseMediaType);
        Supplier<MediaType> requestContentTypeFromHeader = () -> this.getHeaders()
                .stream()
                .filter(h -> h.getName().equals(HttpHeaders.CONTENT_TYPE))
                .findFirst()
                .map(h -> MediaType.parseMediaType(h.getValue()))
                .orElse(null);
        return requestContentType.orElseGet(requestContentTypeFromHeader);
    }

    public List<Header> getHeaders() {
        return Collections.unmodifiableList(headers);
    }

    public List<Cookie> getCookies() {
        return Collections.unmodifiableList(cookies);
    }

    /**
     * Builds a new map on each call from the parameter model's properties keyed by alias.
     * Properties whose value is null are left out, because Collectors.toMap rejects null values.
     * Two properties with the same alias make toMap throw IllegalStateException.
     */
    public Map<String, Object> getParameters() {
        GloopModel model = Models.getValue(parameters);
        if (model == null) {
            return Collections.emptyMap();
        }
        return model.getGloopProperties().stream()
                .filter(m -> m.getValue() != null)
                .collect(Collectors.toMap(GloopObject::getAlias, m -> m.getValue()));
    }

    public Object getBody() {
        return body;
    }

    public Config getConfig() {
        return config;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static GloopModel createModel() {
        return Builder.createModel();
    }

    /**
     * Each keyTo method returns a new array holding the path from the request property down to one
     * field, such as {request, uri}; the overloads taking a name add that name as a third step.
     */
    public static String[] keyToRequestUrl() {
        return new String[]{KEY_REQUEST, KEY_URI};
    }

    public static String[] keyToRequestMethod() {
        return new String[]{KEY_REQUEST, KEY_METHOD};
    }

    public static String[] keyToRequestCookies() {
        return new String[]{KEY_REQUEST, KEY_COOKIES};
    }

    public static String[] keyToRequestCookies(String name) {
        return new String[]{KEY_REQUEST, KEY_COOKIES, name};
    }

    public static String[] keyToRequestHeaders() {
        return new String[]{KEY_REQUEST, KEY_HEADERS};
    }

    public static String[] keyToRequestHeaders(String name) {
        return new String[]{KEY_REQUEST, KEY_HEADERS, name};
    }

    public static String[] keyToRequestContentType() {
        return new String[]{KEY_REQUEST, KEY_CONTENT_TYPE};
    }

    public static String[] keyToRequestParams() {
        return new String[]{KEY_REQUEST, KEY_PARAMS};
    }

    public static String[] keyToRequestParams(String name) {
        return new String[]{KEY_REQUEST, KEY_PARAMS, name};
    }

    public static String[] keyToRequestBody() {
        return new String[]{KEY_REQUEST, KEY_BODY};
    }

    public static class Builder {

        /**
         * Stands in for null in the cookie and parameter maps, because Guava's ImmutableMap
         * builders reject null values; getIfNotNull turns it back into null when the model is
         * built.
         */
        private static final String NULL = "@@@NULL@@@";

        private HttpMethod method;
        private String uri;
        private String contentType;
        /**
         * Adding the same cookie or parameter name twice makes the Guava build() call in
         * buildModel throw IllegalArgumentException.
         */
        private ImmutableList.Builder<Header> headersBuilder;
        private ImmutableMap.Builder<String, String> cookiesBuilder;
        private ImmutableMap.Builder<String, Object> parametersBuilder;
        private Object body;
        private Config config;

        private Builder() {
            this.headersBuilder = ImmutableList.builder();
            this.cookiesBuilder = ImmutableMap.builder();
            this.parametersBuilder = ImmutableMap.builder();
            this.config = Config.empty();
        }

        public Builder method(HttpMethod method) {
            this.method = method;
            return this;
        }

        /**
         * An unknown method name resolves to null, which then fails the method check in
         * buildModel.
         */
        public Builder method(String method) {
            return method(HttpMethod.resolve(method));
        }

        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Adds a literal header with a null value; unlike Header.create(name), the name is not
         * copied into the value.
         */
        public Builder header(String name) {
            return header(name, null);
        }

        public Builder header(String name, String value) {
            this.headersBuilder.add(Header.create(name, value));
            return this;
        }

        public Builder headers(List<Header> headers) {
            this.headersBuilder.addAll(headers);
            return this;
        }

        public Builder cookie(String name) {
            return cookie(name, null);
        }

        public Builder cookie(String name, String value) {
            String valueToPut = value;
            if (valueToPut == null) {
                valueToPut = NULL;
            }
            this.cookiesBuilder.put(name, valueToPut);
            return this;
        }

        /**
         * Values must be non-null: the placeholder substitution of cookie(name, value) is not
         * applied here, and the Guava builder rejects nulls.
         */
        public Builder cookies(Map<String, String> cookies) {
            this.cookiesBuilder.putAll(cookies);
            return this;
        }

        public Builder parameter(String name) {
            return parameter(name, null);
        }

        public Builder parameter(String name, Object value) {
            Object valueToPut = value;
            if (valueToPut == null) {
                valueToPut = NULL;
            }
            this.parametersBuilder.put(name, valueToPut);
            return this;
        }

        /**
         * As with cookies(Map), entries are added without placeholder substitution, so null values
         * are rejected by the Guava builder.
         */
        public Builder parameters(Map<String, Object> parameters) {
            this.parametersBuilder.putAll(parameters);
            return this;
        }

        public Builder body(Object body) {
            this.body = body;
            return this;
        }

        /**
         * A null config is accepted here and replaced with Config.empty() in buildModel.
         */
        public Builder config(Config config) {
            this.config = config;
            return this;
        }

        /**
         * Requires uri and method to be set, else IllegalStateException. Headers become an array
         * model of header models, and parameters become one plain property per entry. Content type
         * and body are set from their fields, null or not.
         */
        public GloopModel buildModel() {
            Preconditions.checkState(uri != null, "null uri");
            Preconditions.checkState(method != null, "null method");

            GloopModel headerModel = Header.createModel();
            List<GloopModel> headerModelValues = this.headersBuilder.build()
                    .stream()
                    .map(Header::toModel)
                    .collect(Collectors.toList());
            headerModel.setArray(true);
            headerModel.setValue(headerModelValues);

            // Like headers, the cookies property is an array model holding one cookie model per
            // cookie, the shape the constructor reads back.
            GloopModel cookieModel = GloopModelBuilder.New(KEY_COOKIES).build();
            cookieModel.setArray(true);
            cookieModel.setValue(this.cookiesBuilder.build().entrySet().stream()
                    .map(e -> Cookie.createModel(e.getKey(), getIfNotNull(e.getValue()), null, null, false))
                    .collect(Collectors.toList()));

            GloopModelBuilder paramModel = GloopModelBuilder.New(KEY_PARAMS);
            this.parametersBuilder.build().forEach((key, value) -> {
                // A parameter added without a value ends up as a property holding null, since the
                // placeholder is mapped back here.
                paramModel.property(new GloopObjectObject(key, getIfNotNull(value)));
            });

            Config config = this.config != null ? this.config : Config.empty();

            GloopModel model = createModel();
            model.setProperty(KEY_METHOD, this.method.toString());
            model.setProperty(KEY_CONTENT_TYPE, this.contentType);
            model.setProperty(KEY_URI, this.uri);
            model.setProperty(KEY_HEADERS, headerModel);
            model.setProperty(KEY_COOKIES, cookieModel);
            model.setProperty(KEY_PARAMS, paramModel.build());
            model.setProperty(KEY_BODY, this.body);
            model.setProperty(KEY_CONFIG, config.toBuilder().buildModel());

            return model;
        }

        /**
         * The model is named request, the uncapitalised simple class name, and references the
         * qualified Request type.
         */
        private static GloopModel createModel() {
            String name = StringUtils.uncapitalize(Request.class.getSimpleName());
            return GloopModelBuilder.New(name)
                    .reference(QUALIFIED_GLOOP_NAME)
                    .build();
        }

        // Maps the NULL placeholder (compared by reference) back to an actual null
        private static <T> T getIfNotNull(T value) {
            return value != null && value != NULL ? value : null;
        }

    }
}
