package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.jms.model.AlertJMSMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.codehaus.groovy.runtime.MethodClosure;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** JmsMethods through the beans of MainConfiguration, against its embedded broker. */
class JmsMethodsTest {

    private static Connection connection;
    private static Session session;

    @BeforeAll
    static void start() throws Exception {
        connection = TestHome.context().getBean( ConnectionFactory.class ).createConnection();
        // Until the connection is started, it delivers nothing to the consumers' receive calls.
        connection.start();
        session = connection.createSession( false, Session.AUTO_ACKNOWLEDGE );
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
    }

    private static MessageConsumer consumer( String name ) throws Exception {
        return session.createConsumer( name.startsWith( "topic://" )
                ? session.createTopic( name.substring( 8 ) ) : session.createQueue( name.substring( 8 ) ) );
    }

    @Test
    void publishesTextBytesAndObjectsWithPropertiesAndProducerOptions() throws Exception {
        // Consumers are created before publishing because a non-durable topic consumer only gets
        // messages published after it exists.
        MessageConsumer queue = consumer( "queue://orders" );
        MessageConsumer topic = consumer( "topic://news" );

        JmsMethods.publishTo( "hello", "queue://orders" );
        assertEquals( "hello", ( (TextMessage) queue.receive( 5000 ) ).getText() );

        // The map must be mutable because publishBytes removes the producer options priority,
        // timeToLive and persistentDelivery from it, as the assertion below shows.
        Map<String, Object> properties = new HashMap<>( Map.of( "customer", "acme", "priority", 7,
                "timeToLive", 60000L, "persistentDelivery", false ) );
        JmsMethods.publishBytes( "topic://news", new byte[] { 1, 2 }, properties );
        BytesMessage bytes = (BytesMessage) topic.receive( 5000 );
        byte[] body = new byte[2];
        bytes.readBytes( body );
        assertArrayEquals( new byte[] { 1, 2 }, body );
        // the producer options are taken out of the map and applied; the rest is set on the message
        assertEquals( Map.of( "customer", "acme" ), properties );
        assertEquals( "acme", bytes.getStringProperty( "customer" ) );
        assertEquals( false, bytes.propertyExists( "priority" ) );
        assertEquals( 7, bytes.getJMSPriority() );
        // A timeToLive of 60000 ms puts the expiration after the current time.
        assertTrue( bytes.getJMSExpiration() > System.currentTimeMillis() );
        assertEquals( DeliveryMode.NON_PERSISTENT, bytes.getJMSDeliveryMode() );

        JmsMethods.publishString( "queue://orders", "text", new HashMap<>( Map.of( "id", 3 ) ) );
        assertEquals( 3, queue.receive( 5000 ).getIntProperty( "id" ) );

        JmsMethods.publishObject( "queue://orders", new ArrayList<>( List.of( "a", "b" ) ) );
        assertEquals( List.of( "a", "b" ), ( (ObjectMessage) queue.receive( 5000 ) ).getObject() );
        // with no allowed packages set, a class outside the safe ones is not deserialized
        JmsMethods.publishObject( "queue://orders", new java.net.URI( "http://x/" ) );
        ObjectMessage foreign = (ObjectMessage) queue.receive( 5000 );
        assertThrows( javax.jms.JMSException.class, foreign::getObject );
        queue.close();
        topic.close();
    }

    @Test
    void requestGetsTheReplyOfAListenerInItsClosure() throws Exception {
        MessageConsumer service = consumer( "queue://service" );
        List<String> requestIds = new ArrayList<>();
        // The listener answers text requests with "pong " plus the text, and any other request
        // with the single byte 9 and a kind property, recording each request's message id.
        service.setMessageListener( request -> {
            try {
                requestIds.add( request.getJMSMessageID() );
                if ( request instanceof TextMessage ) {
                    JmsMethods.replyTo( "pong " + ( (TextMessage) request ).getText(), request );
                }
                else {
                    JmsMethods.replyWith( request, new byte[] { 9 }, new HashMap<>( Map.of( "kind", "bytes" ) ) );
                }
            }
            catch ( Exception e ) {
                throw new IllegalStateException( e );
            }
        } );
        List<Message> replies = new ArrayList<>();
        // publishTo hands each reply to this closure, which here just appends it to replies.
        MethodClosure collect = new MethodClosure( replies, "add" );

        // replies is read right after these calls, so each call has passed its reply to collect by
        // the time it returns.
        JmsMethods.publishTo( "ping", "queue://service", collect );
        JmsMethods.publishTo( new byte[] { 1 }, "queue://service", collect );

        assertEquals( "pong ping", ( (TextMessage) replies.get( 0 ) ).getText() );
        BytesMessage bytes = (BytesMessage) replies.get( 1 );
        assertEquals( 9, bytes.readByte() );
        assertEquals( "bytes", bytes.getStringProperty( "kind" ) );
        // Each reply carries its request's message id as its correlation id, in request order.
        assertEquals( requestIds, List.of( replies.get( 0 ).getJMSCorrelationID(), bytes.getJMSCorrelationID() ) );
        service.close();
    }

    @Test
    void replyToARequestWithoutReplyToFails() throws Exception {
        Message request = session.createTextMessage( "no reply wanted" );
        // A message created directly has no JMSReplyTo, so replyTo fails with
        // InvalidDestinationException.
        assertThrows( InvalidDestinationException.class, () -> JmsMethods.replyTo( "pong", request ) );
    }

    @Test
    void alertsTakeTheirSourceFromThePackageOnTheThread() throws Exception {
        MessageConsumer alerts = consumer( AlertJMSMessage.DESTINATION_NAME );
        ESBPackage esbPackage = new ESBPackage();
        esbPackage.setName( "billing" );
        // sendAlert reads the source from the package on the current thread, so the package is
        // removed in finally even if a send fails.
        GroovyMethods.setPackage( esbPackage );
        try {
            JmsMethods.sendAlert( "disk full", 2 );
            JmsMethods.sendAlert( "late", "scheduler" );
            JmsMethods.sendAlert( "odd", "audit", 1, Map.of( "data", "x" ) );
        }
        finally {
            GroovyMethods.removePackage();
        }
        // With no package on the thread and no source given, sendAlert throws
        // IllegalStateException; the receiveNoWait below confirms nothing was sent for it.
        assertThrows( IllegalStateException.class, () -> JmsMethods.sendAlert( "no package" ) );

        AlertJMSMessage first = (AlertJMSMessage) ( (ObjectMessage) alerts.receive( 5000 ) ).getObject();
        AlertJMSMessage second = (AlertJMSMessage) ( (ObjectMessage) alerts.receive( 5000 ) ).getObject();
        AlertJMSMessage third = (AlertJMSMessage) ( (ObjectMessage) alerts.receive( 5000 ) ).getObject();
        // Alerts arrive in send order: the first takes the package name billing as its source and
        // has empty properties, the second has the explicit source scheduler and severity 0, and
        // the third has the given properties.
        assertEquals( List.of( "disk full", "billing", 2, Map.of() ),
                List.of( first.getMessage(), first.getSource(), first.getSeverity(), first.getProperties() ) );
        assertEquals( List.of( "scheduler", 0 ), List.of( second.getSource(), second.getSeverity() ) );
        assertEquals( Map.of( "data", "x" ), third.getProperties() );
        assertEquals( null, alerts.receiveNoWait() );
        alerts.close();
    }
}
