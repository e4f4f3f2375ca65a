/*
 * Holds the client settings of a request. It is read from a Gloop model with a lenient boolean
 * parse, and it can be built or copied through a Builder that can also write itself back as a
 * model. It is immutable; changes go through toBuilder and build a new instance.
 */
package io.toro.integrate.gloop.http;

import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;

import org.apache.commons.lang3.StringUtils;

/**
 * The client settings of a {@link Request}.
 */
public final class Config {

    static final String QUALIFIED_GLOOP_NAME = "io.toro.integrate.http.Config";
    private static final String KEY_FOLLOW_REDIRECT = "followRedirect";

    /**
     * Built once and shared, which is fine because Config has no mutable state.
     */
    private static final Config EMPTY = new Builder().build();

    private final boolean followRedirect;

    private Config(Builder builder) {
        this.followRedirect = builder.followRedirect;
    }

    /**
     * A missing followRedirect keeps the default, true.
     */
    public static Config fromModel(GloopModel model) {
        Object followRedirect = Models.getProperty(KEY_FOLLOW_REDIRECT, model);
        // Boolean.parseBoolean ignores case, so "TRUE" gives true, while "yes" or "1" give false.
        // Only a missing value keeps the default of true.
        return new Builder()
                .followRedirect(followRedirect == null || Boolean.parseBoolean(followRedirect.toString()))
                .build();
    }

    /**
     * The default config: redirects are followed.
     */
    public static Config empty() {
        return EMPTY;
    }

    public Builder toBuilder() {
        // Copies the current setting into a new builder, so changing it yields a new Config and
        // leaves this one unchanged.
        return new Builder().followRedirect(followRedirect);
    }

    /**
     * Whether redirects are followed for every method, not only GET and HEAD.
     */
    public boolean isFollowRedirect() {
        return followRedirect;
    }

    public static final class Builder {

        /**
         * The default is true, so both a fresh builder and empty() follow redirects.
         */
        private boolean followRedirect = true;

        private Builder() {
        }

        public Builder followRedirect(boolean followRedirect) {
            this.followRedirect = followRedirect;
            return this;
        }

        public Config build() {
            return new Config(this);
        }

        public GloopModel buildModel() {
            // The model is named "config" after the uncapitalized class name and references the
            // qualified Gloop type, so fromModel can read it back.
            GloopModel model = GloopModelBuilder.New(StringUtils.uncapitalize(Config.class.getSimpleName()))
                    .reference(QUALIFIED_GLOOP_NAME)
                    .build();
            model.setProperty(KEY_FOLLOW_REDIRECT, followRedirect);
            return model;
        }
    }
}
