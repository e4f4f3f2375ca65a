package io.toro.integrate.core.endpoint;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

/**
 * An endpoint of a package: what starts the package's services, such as a schedule.
 */
@JsonDeserialize(as = EndpointImpl.class)
public interface Endpoint {

    String name();

    Type type();

    Status status();

    boolean enabled();

    /** The settings of the endpoint, such as the {@code service} it runs. */
    Map<String, String> properties();

    enum Type {
        SCHEDULER("scheduler"),
        JABBER("jabber");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        @JsonValue
        public String getKey() {
            return key;
        }

        @JsonCreator
        public static Type of(String key) {
            for (Type type : values()) {
                if (type.key.equalsIgnoreCase(key) || type.name().equalsIgnoreCase(key)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown endpoint type '" + key + "'");
        }
    }

    enum Status {
        STARTED,
        STOPPED
    }
}
