package io.toro.integrate.core.endpoint;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The endpoint the endpoint services pass around.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class EndpointImpl implements Endpoint {

    private String name;
    private Type type;
    private Status status = Status.STOPPED;
    private boolean enabled = true;
    private Map<String, String> properties = new LinkedHashMap<>();

    private EndpointImpl() {
    }

    public EndpointImpl(String name, Type type, Status status, boolean enabled, Map<String, String> properties) {
        this.name = name;
        this.type = type;
        this.status = status;
        this.enabled = enabled;
        this.properties = new LinkedHashMap<>(properties);
    }

    public static Builder builder(Endpoint source) {
        return new Builder(source);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public Status status() {
        return status;
    }

    @Override
    public boolean enabled() {
        return enabled;
    }

    @Override
    public Map<String, String> properties() {
        return Collections.unmodifiableMap(properties);
    }

    @Override
    public String toString() {
        return "Endpoint [" + name + ", " + type + ", " + status + "]";
    }

    /**
     * Copies an endpoint, changing what is set.
     */
    public static final class Builder {

        private final Endpoint source;
        private Status status;
        private boolean enabled;

        private Builder(Endpoint source) {
            this.source = source;
            this.status = source.status();
            this.enabled = source.enabled();
        }

        public Builder status(Status status) {
            this.status = status;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Endpoint build(Type type) {
            return new EndpointImpl(source.name(), type, status, enabled, source.properties());
        }

        public Endpoint build() {
            return build(source.type());
        }
    }
}
