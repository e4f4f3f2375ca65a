package io.toro.integrate.core.jms;

import io.toro.integrate.core.broker.AcknowledgementMode;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.springframework.jms.core.MessageCreator;

/**
 * Sends messages to JMS destinations named {@code queue://name} or {@code topic://name} (a name
 * with neither prefix is a queue), with the producer options of its {@link Config}. Each call
 * opens its own connection and closes it before returning, so a publisher needs no closing.
 */
public class JmsPublisher {

    private static final String QUEUE_PREFIX = "queue://";
    private static final String TOPIC_PREFIX = "topic://";

    /** How long {@code sendAndReceive} waits for the reply. */
    static final long REPLY_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis( 30 );

    private final ConnectionFactory connectionFactory;
    private final Config config;

    JmsPublisher( ConnectionFactory connectionFactory, Config config ) {
        this.connectionFactory = connectionFactory;
        this.config = config;
    }

    /**
     * Sends the message made by the creator to the named destination.
     */
    public void send( String destinationName, MessageCreator messageCreator ) throws JMSException {
        execute( session -> produce( session, destination( session, destinationName ),
                messageCreator.createMessage( session ) ) );
    }

    /**
     * Sends the message made by the creator to the request's JMSReplyTo, with the request's
     * correlation id (its message id when it has none).
     *
     * @throws InvalidDestinationException if the request has no JMSReplyTo
     */
    public void reply( Message requestMessage, MessageCreator messageCreator ) throws JMSException {
        Destination replyTo = requestMessage.getJMSReplyTo();
        if ( replyTo == null ) {
            throw new InvalidDestinationException( "The request message has no JMSReplyTo to reply to" );
        }
        String correlationId = requestMessage.getJMSCorrelationID() != null
                ? requestMessage.getJMSCorrelationID() : requestMessage.getJMSMessageID();
        execute( session -> {
            Message message = messageCreator.createMessage( session );
            message.setJMSCorrelationID( correlationId );
            produce( session, replyTo, message );
        } );
    }

    /**
     * Sends the object as an ObjectMessage whose JMSReplyTo is a temporary queue, waits for the
     * reply there and hands it to the handler.
     *
     * @throws JMSException also when no reply came within {@link #REPLY_TIMEOUT_MILLIS}
     */
    public void sendAndReceive( String destinationName, Serializable payload, Consumer<Message> replyHandler )
            throws JMSException {
        request( destinationName, session -> session.createObjectMessage( payload ), replyHandler );
    }

    /**
     * As {@link #sendAndReceive(String, Serializable, Consumer)}, the request being a TextMessage.
     */
    public void sendAndReceive( String destinationName, String payload, Consumer<Message> replyHandler )
            throws JMSException {
        request( destinationName, session -> session.createTextMessage( payload ), replyHandler );
    }

    /**
     * As {@link #sendAndReceive(String, Serializable, Consumer)}, the request being a BytesMessage.
     */
    public void sendAndReceive( String destinationName, byte[] payload, Consumer<Message> replyHandler )
            throws JMSException {
        request( destinationName, session -> {
            BytesMessage message = session.createBytesMessage();
            message.writeBytes( payload );
            return message;
        }, replyHandler );
    }

    private void request( String destinationName, MessageCreator messageCreator, Consumer<Message> replyHandler )
            throws JMSException {
        execute( session -> {
            TemporaryQueue replyQueue = session.createTemporaryQueue();
            MessageConsumer consumer = session.createConsumer( replyQueue );
            Message request = messageCreator.createMessage( session );
            request.setJMSReplyTo( replyQueue );
            produce( session, destination( session, destinationName ), request );
            Message reply = consumer.receive( REPLY_TIMEOUT_MILLIS );
            if ( reply == null ) {
                throw new JMSException( "No reply from " + destinationName + " within "
                        + REPLY_TIMEOUT_MILLIS + " ms" );
            }
            commitIfTransacted( session );
            replyHandler.accept( reply );
        } );
    }

    private void produce( Session session, Destination destination, Message message ) throws JMSException {
        MessageProducer producer = session.createProducer( destination );
        producer.setDeliveryMode( config.persistentDelivery ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT );
        producer.setTimeToLive( config.timeToLiveMillis );
        producer.setPriority( config.priority );
        producer.send( message );
        commitIfTransacted( session );
    }

    private static void commitIfTransacted( Session session ) throws JMSException {
        if ( session.getTransacted() ) {
            session.commit();
        }
    }

    private static Destination destination( Session session, String destinationName ) throws JMSException {
        if ( destinationName.startsWith( TOPIC_PREFIX ) ) {
            return session.createTopic( destinationName.substring( TOPIC_PREFIX.length() ) );
        }
        return session.createQueue( destinationName.startsWith( QUEUE_PREFIX )
                ? destinationName.substring( QUEUE_PREFIX.length() ) : destinationName );
    }

    private void execute( SessionWork work ) throws JMSException {
        Connection connection = connectionFactory.createConnection();
        try {
            connection.start();
            int ackCode = config.acknowledgementMode.getCode();
            Session session = connection.createSession( ackCode == Session.SESSION_TRANSACTED, ackCode );
            work.run( session );
        }
        finally {
            connection.close();
        }
    }

    @FunctionalInterface
    private interface SessionWork {
        void run( Session session ) throws JMSException;
    }

    /**
     * The producer options of a publisher. Unset options are JMS's defaults: persistent delivery,
     * no expiry, priority 4, auto acknowledgement.
     */
    public static final class Config {

        private final boolean persistentDelivery;
        private final long timeToLiveMillis;
        private final int priority;
        private final AcknowledgementMode acknowledgementMode;

        private Config( Builder builder ) {
            this.persistentDelivery = builder.persistentDelivery;
            this.timeToLiveMillis = builder.timeToLiveMillis;
            this.priority = builder.priority;
            this.acknowledgementMode = builder.acknowledgementMode;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * A mutable builder: each setter changes it and returns it.
         */
        public static final class Builder {

            private boolean persistentDelivery = Message.DEFAULT_DELIVERY_MODE == DeliveryMode.PERSISTENT;
            private long timeToLiveMillis = Message.DEFAULT_TIME_TO_LIVE;
            private int priority = Message.DEFAULT_PRIORITY;
            private AcknowledgementMode acknowledgementMode = AcknowledgementMode.AUTO_ACKNOWLEDGE;

            private Builder() {
            }

            public Builder persistentDelivery( boolean persistentDelivery ) {
                this.persistentDelivery = persistentDelivery;
                return this;
            }

            public Builder timeToLive( long timeToLive, TimeUnit unit ) {
                this.timeToLiveMillis = unit.toMillis( timeToLive );
                return this;
            }

            public Builder priority( int priority ) {
                this.priority = priority;
                return this;
            }

            public Builder acknowledgementMode( AcknowledgementMode acknowledgementMode ) {
                this.acknowledgementMode = acknowledgementMode;
                return this;
            }

            public Config build() {
                return new Config( this );
            }
        }
    }

    /**
     * Makes publishers over one connection factory.
     */
    public static class Factory {

        private final ConnectionFactory connectionFactory;

        public Factory( ConnectionFactory connectionFactory ) {
            this.connectionFactory = connectionFactory;
        }

        /**
         * @return a publisher with the default producer options
         */
        public JmsPublisher create() {
            return create( Config.builder().build() );
        }

        /**
         * @return a new publisher with the given producer options
         */
        public JmsPublisher create( Config config ) {
            return new JmsPublisher( connectionFactory, config );
        }
    }
}
