package io.toro.integrate.core.broker;

import javax.jms.Session;

import org.apache.activemq.ActiveMQSession;

/**
 * How a JMS session acknowledges the messages it handles, by its JMS session code.
 */
public enum AcknowledgementMode {

    SESSION_TRANSACTED( Session.SESSION_TRANSACTED ),
    AUTO_ACKNOWLEDGE( Session.AUTO_ACKNOWLEDGE ),
    CLIENT_ACKNOWLEDGE( Session.CLIENT_ACKNOWLEDGE ),
    DUPS_OK_ACKNOWLEDGE( Session.DUPS_OK_ACKNOWLEDGE ),
    /** ActiveMQ's own mode: each message is acknowledged by itself. */
    INDIVIDUAL_ACKNOWLEDGE( ActiveMQSession.INDIVIDUAL_ACKNOWLEDGE );

    private final int code;

    AcknowledgementMode( int code ) {
        this.code = code;
    }

    /**
     * @return the JMS session code of this mode
     */
    public int getCode() {
        return code;
    }

    /**
     * @param code a JMS session acknowledgement code (0 to 4)
     * @return the mode with that code
     * @throws IllegalArgumentException if no mode has that code
     */
    public static AcknowledgementMode from( int code ) {
        for ( AcknowledgementMode mode : values() ) {
            if ( mode.code == code ) {
                return mode;
            }
        }
        throw new IllegalArgumentException( "Unknown acknowledgement mode: " + code );
    }
}
