package io.toro.integrate.core.util;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Helpers for JMS messages.
 */
public final class JMSUtils {

    private JMSUtils() {
    }

    /**
     * Sets each entry of the map as a property of the message, under the entry's key as a string.
     *
     * @param properties property names to values; the values must be strings, primitive wrappers
     *                   or null, as JMS allows
     * @throws JMSException if JMS refuses a name or a value
     */
    public static void setMessageProperties( Message message, Map<?, ?> properties ) throws JMSException {
        for ( Map.Entry<?, ?> entry : properties.entrySet() ) {
            message.setObjectProperty( String.valueOf( entry.getKey() ), entry.getValue() );
        }
    }
}
