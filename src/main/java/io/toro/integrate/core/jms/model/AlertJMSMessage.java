package io.toro.integrate.core.jms.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An alert sent as an ObjectMessage to the alert topic, {@link #DESTINATION_NAME}.
 */
public class AlertJMSMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The topic every alert is sent to. */
    public static final String DESTINATION_NAME = "topic://io.toro.integrate.alert.AlertQueue";

    private final String message;
    private final String source;
    private final int severity;
    private final Map<Serializable, Serializable> properties;

    /**
     * @param properties extra data of the alert; null gives an empty map
     */
    public AlertJMSMessage( String message, String source, int severity, Map<Serializable, Serializable> properties ) {
        this.message = message;
        this.source = source;
        this.severity = severity;
        this.properties = properties == null ? new HashMap<>() : new HashMap<>( properties );
    }

    public String getMessage() {
        return message;
    }

    public String getSource() {
        return source;
    }

    public int getSeverity() {
        return severity;
    }

    public Map<Serializable, Serializable> getProperties() {
        return properties;
    }
}
