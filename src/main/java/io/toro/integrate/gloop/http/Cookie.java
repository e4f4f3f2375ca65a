/*
 * Holds an HTTP cookie as read from a Gloop model, and builds such models under the qualified
 * cookie type. The response handler uses createModel for each cookie in the call's cookie store,
 * and fromModel reads a model back into this immutable value. The two methods use the same keys,
 * so a model made by createModel reads back with the same fields.
 */
package io.toro.integrate.gloop.http;

import com.google.common.base.Preconditions;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents an HTTP cookie of a {@link Request} or {@link Response}.
 */
public final class Cookie {

    static final String QUALIFIED_GLOOP_NAME = "io.toro.integrate.http.Cookie";
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private static final String KEY_EXPIRY_DATE = "expiryDate";
    private static final String KEY_PATH = "path";
    private static final String KEY_SECURE = "secure";

    private final String name;
    private final String value;
    private final Date expiryDate;
    private final String path;
    private final boolean secure;

    /**
     * Name, value, expiry and path are taken as stored, so any of them may be null.
     */
    private Cookie(GloopModel model) {
        this.name = Models.getProperty(KEY_NAME, model);
        this.value = Models.getProperty(KEY_VALUE, model);
        this.expiryDate = Models.getProperty(KEY_EXPIRY_DATE, model);
        this.path = Models.getProperty(KEY_PATH, model);
        // The cast makes the valueOf(Object) overload apply, so a missing value becomes "null" and
        // reads as false. Only a case-insensitive "true" gives true.
        this.secure = Boolean.parseBoolean(String.valueOf((Object) Models.getProperty(KEY_SECURE, model)));
    }

    public static Cookie fromModel(GloopModel model) {
        // Fails fast with IllegalArgumentException for a null model instead of failing later
        // inside a property read.
        Preconditions.checkArgument(model != null, "null model");
        return new Cookie(model);
    }

    /**
     * A cookie model with the given fields; null ones are left without a value.
     */
    public static GloopModel createModel(String name, String value, Date expiryDate, String path, boolean secure) {
        // The model is named "cookie" after the uncapitalized class name.
        GloopModel model = GloopModelBuilder.New(StringUtils.uncapitalize(Cookie.class.getSimpleName()))
                .reference(QUALIFIED_GLOOP_NAME)
                .build();
        model.setProperty(KEY_NAME, name);
        model.setProperty(KEY_VALUE, value);
        model.setProperty(KEY_EXPIRY_DATE, expiryDate);
        model.setProperty(KEY_PATH, path);
        // Stored as a boolean, which fromModel turns back through its string form.
        model.setProperty(KEY_SECURE, secure);
        return model;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getPath() {
        return path;
    }

    public boolean isSecure() {
        return secure;
    }
}
