package io.toro.integrate.gloop.http;

import io.toro.gloop.object.property.GloopModel;

/**
 * The credentials of an HTTP call: a user name and password for the target host, sent as basic
 * authentication unless another scheme is named.
 */
public final class Auth {

    private static final String KEY_TYPE = "type";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String BASIC = "basic";

    private final String type;
    private final String username;
    private final String password;

    private Auth(GloopModel model) {
        this.type = Models.getProperty(KEY_TYPE, model);
        this.username = Models.getProperty(KEY_USERNAME, model);
        this.password = Models.getProperty(KEY_PASSWORD, model);
    }

    /**
     * Null for a null model or one without a user name: no authentication.
     */
    public static Auth fromModel(GloopModel model) {
        if (model == null || Models.getProperty(KEY_USERNAME, model) == null) {
            return null;
        }
        return new Auth(model);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * True without a type or for type "basic": the credentials are sent with the first request.
     * Otherwise they answer the server's challenge in whatever scheme it asks for.
     */
    public boolean isBasic() {
        return type == null || BASIC.equalsIgnoreCase(type);
    }
}
