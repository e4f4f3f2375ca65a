/*
 * Converts between an HTTP response held as a Gloop model and a plain Java view of its status
 * code, cookies, headers and body. Reading goes through fromModel, which rejects null and then
 * pulls each property out, turning header and cookie entries into Header and Cookie objects.
 * Writing goes the other way: builder(code) gathers headers, cookies and a body, and buildModel
 * puts them into a new model that carries QUALIFIED_GLOOP_NAME as its reference. The keyTo methods
 * give property paths rooted at the response key.
 */
package io.toro.integrate.gloop.http;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class Response {

    /**
     * Reference given to every model from createModel, so a built model carries this type name.
     */
    public static final String QUALIFIED_GLOOP_NAME = "io.toro.integrate.http.Response";

    /**
     * Only the keyTo path helpers use this root segment; it is never set as a property here.
     */
    public static final String KEY_RESPONSE = "response";

    private static final String KEY_CODE = "responseCode";
    private static final String KEY_COOKIES = "cookies";
    private static final String KEY_HEADERS = "headers";

    private static final String KEY_BODY_REF = "content$Gloop";
    private static final String KEY_BODY = "content";


    private final int code;
    private final List<Cookie> cookies;
    private final List<Header> headers;
    private final Object body;

    private Response(GloopModel model) {
        code = Models.getRequiredProperty(KEY_CODE, model);

        body = Models.getProperty(KEY_BODY_REF, model);

        GloopModel headerModel = Models.getProperty(KEY_HEADERS, model);
        Collection<GloopModel> headerModelValues = Models.getValue(headerModel, Collections.emptyList());

        // Entries whose value is null are dropped before conversion, so Header.fromModel sees only
        // filled models, and the list keeps the model's order.
        headers = headerModelValues.stream()
                .filter(m -> m.getValue() != null)
                .map(Header::fromModel)
                .collect(Collectors.toList());

        GloopModel cookieModel = Models.getProperty(KEY_COOKIES, model);
        Collection<GloopModel> cookieModelValues = Models.getValue(cookieModel, Collections.emptyList());

        // Cookies get the same null-value filtering as headers.
        cookies = cookieModelValues.stream()
                .filter(m -> m.getValue() != null)
                .map(Cookie::fromModel)
                .collect(Collectors.toList());
    }

    public static Response fromModel(GloopModel model) {
        // A null model fails here with IllegalArgumentException, before any property is read.
        Preconditions.checkArgument(model != null, "null model");
        return new Response(model);
    }

    public int getCode() {
        return code;
    }

    public List<Cookie> getCookies() {
        // The caller gets a read-only view over the stored list, not a copy.
        return Collections.unmodifiableList(cookies);
    }

    public List<Header> getHeaders() {
        return Collections.unmodifiableList(headers);
    }

    public Object getBody() {
        return body;
    }

    public static Builder builder(int code) {
        return new Builder(code);
    }

    public static GloopModel createModel() {
        return Builder.createModel();
    }

    /**
     * Each call builds a new array, so a caller may change it freely; this one is {"response",
     * "responseCode"}.
     */
    public static String[] keyToResponseCode() {
        return new String[] {KEY_RESPONSE, KEY_CODE};
    }

    public static String[] keyToResponseContent() {
        return new String[] {KEY_RESPONSE, KEY_BODY};
    }

    public static String[] keyToResponseHeaders() {
        return new String[] {KEY_RESPONSE, KEY_HEADERS};
    }

    /**
     * The header name becomes a third segment, so "Accept" gives {"response", "headers",
     * "Accept"}.
     */
    public static String[] keyToResponseHeaders(String name) {
        return new String[] {KEY_RESPONSE, KEY_HEADERS, name};
    }

    public static class Builder {

        private final int code;
        private List<GloopModel> cookies;
        private ImmutableMultimap.Builder<String, String> headersBuilder;
        private Object body;

        private Builder(int code) {
            this.code = code;
            // If cookies() is never called, buildModel sets an empty list for cookies.
            cookies = Collections.emptyList();
            headersBuilder = ImmutableMultimap.builder();
        }

        /**
         * The given list replaces any earlier one and is stored as passed.
         */
        public Builder cookies(List<GloopModel> cookies) {
            this.cookies = cookies;
            return this;
        }

        /**
         * Values add up rather than replace, so two calls with the same name keep both. Guava's
         * builder throws NullPointerException on a null name or value.
         */
        public Builder header(String name, String value) {
            headersBuilder.put(name, value);
            return this;
        }

        public Builder headers(Multimap<String, String> headers) {
            headersBuilder.putAll(headers);
            return this;
        }

        public Builder body(Object body) {
            this.body = body;
            return this;
        }

        public GloopModel buildModel() {

            // The headers property is a single array model, and each name/value pair becomes its
            // own Header model inside it.
            GloopModel headerModel = Header.createModel();
            headerModel.setArray(true);

            // For example, header("Accept","a") and header("Accept","b") give two Header models in
            // insertion order.
            List<GloopModel> headerModelValues = headersBuilder.build()
                .entries()
                .stream()
                .map(e -> Header.createModel(e.getKey(), e.getValue()))
                .collect(Collectors.toList());

            headerModel.setValue(headerModelValues);

            GloopModel model = createModel();
            model.setProperty(KEY_CODE, code);
            model.setProperty(KEY_COOKIES, cookies);
            model.setProperty(KEY_HEADERS, headerModel);

            // a plain gloop object replaces the content property as a child of its own
            if (body instanceof GloopObject && !(body instanceof GloopModel)) {
                // Extra properties are allowed only while content is swapped for the body object,
                // and they are turned off again right after.
                model.setAllowExtraProperties(true);
                model.remove(KEY_BODY);
                ((GloopObject) body).setName(KEY_BODY);
                model.addChild((GloopObject) body);
                model.setAllowExtraProperties(false);
            } else {
                // GloopModel bodies and every other value, null included, are set through the
                // declared content property.
                model.setProperty(KEY_BODY, body);
            }

            return model;
        }

        public static GloopModel createModel() {
            // "Response" uncapitalized gives "response", the same as KEY_RESPONSE.
            String name = StringUtils.uncapitalize(Response.class.getSimpleName());
            return GloopModelBuilder.New(name)
                .reference(QUALIFIED_GLOOP_NAME)
                .build();
        }
    }


}
