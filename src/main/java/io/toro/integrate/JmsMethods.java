/*
 * Publishes an object, a string or a byte array to a named JMS destination, sends one as a reply
 * to a received message, or publishes an alert object. The Groovy examples call these static
 * methods on the value being sent. Every path ends in a JmsPublisher obtained from one factory
 * held in a static field, which only the Spring-autowired constructor fills, so none of them work
 * until that bean has been constructed. Overloads funnel inward: publishTo and replyTo only
 * reorder their arguments and delegate to publishObject, publishString, publishBytes or replyWith,
 * and the overloads without a map pass a fresh empty one. Map-taking senders strip producer
 * options out of the map with createConfig, then copy what is left onto the message built inside
 * the publisher's session callback. Closure variants skip both steps and hand the raw payload to
 * sendAndReceive.
 */
package io.toro.integrate;

import com.google.common.base.Preconditions;

import groovy.lang.Closure;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.integrate.core.broker.AcknowledgementMode;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.jms.JmsPublisher;
import io.toro.integrate.core.jms.model.AlertJMSMessage;
import io.toro.integrate.core.util.JMSUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Provides Groovy methods for publishing messages to the JMS broker, replying to received messages
 * and sending alerts.
 * <pre>
 * {@code
 *
 *     def list = [ "one", "two" ]
 *
 *     // publish the list to a JMS queue
 *     list.publishTo( "some.queue" )
 *
 *     // reply to a message
 *     list.replyTo( message )
 * }
 * </pre>
 */
public final class JmsMethods {

    /**
     * Read by every static method below. It stays null until Spring runs the constructor, and any
     * later construction overwrites it, so the factory from the most recently constructed instance
     * is the one all calls use.
     */
    private static JmsPublisher.Factory jmsPublisherFactory;

    /**
     * Spring injects the factory through this constructor. Its single statement copies the factory
     * into the static field, because the public methods are static and have no instance to read it
     * from.
     */
    @Autowired
    JmsMethods( JmsPublisher.Factory jmsPublisherFactory ) {
        JmsMethods.jmsPublisherFactory = jmsPublisherFactory;
    }

    // Takes the producer options out of the given map; whatever remains is set on the message.
    private static JmsPublisher.Config createConfig( Map<String, Object> properties ) {
        // A key missing from the map leaves the builder's own default for that option untouched.
        JmsPublisher.Config.Builder builder = JmsPublisher.Config.builder();
        // remove rather than get deletes the key from the caller's map, so setMessageProperties
        // later finds it gone and does not copy it onto the message as an ordinary property. A
        // null map fails here with NullPointerException.
        Object persistentDelivery = properties.remove( "persistentDelivery" );
        // Only a Boolean is applied. The key has already been removed, so a value of another type,
        // such as the string "true", is dropped entirely: it neither sets the option nor reaches
        // the message.
        if ( persistentDelivery instanceof Boolean ) {
            builder.persistentDelivery( (boolean)persistentDelivery );
        }
        Object timeToLive = properties.remove( "timeToLive" );
        // Any Number subclass is accepted and read as milliseconds through longValue, so 60000
        // gives one minute and 1500.9 is truncated to 1500 ms.
        if ( timeToLive instanceof Number ) {
            builder.timeToLive( ( (Number)timeToLive ).longValue(), TimeUnit.MILLISECONDS );
        }
        Object priority = properties.remove( "priority" );
        // The value must be exactly an Integer. A Long such as 5L or the string "5" fails this
        // check and, already removed, is silently discarded.
        if ( priority instanceof Integer ) {
            builder.priority( (int)priority );
        }
        Object ackMode = properties.remove( "ackMode" );
        // An Integer is converted with AcknowledgementMode.from. Any other type is dropped, the
        // same way as for the options above.
        if ( ackMode instanceof Integer ) {
            builder.acknowledgementMode( AcknowledgementMode.from( (int)ackMode ) );
        }
        // A Config is built even when none of the four keys was present, so every map-taking
        // sender always has one. An empty map yields a Config made only of the builder's defaults.
        return builder.build();
    }

    /**
     * Sends a serializable object to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'hello world'.publishTo('queue://com.toro.hello.HelloQueue')
     * </pre>
     */
    @GloopComment(
            "Sends a serializable object to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    'hello world'.publishTo('queue://com.toro.hello.HelloQueue')\n"
                    + "</pre>"
    )
    public static void publishTo(
            @GloopParameter( "The object to send" ) Serializable obj,
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName
    ) throws JMSException {
        // Swaps the arguments into publishObject's destination-first order. With no map supplied,
        // that call ends up sending an ObjectMessage with default producer options and no message
        // properties.
        publishObject( destinationName, obj );
    }

    /**
     * Sends a serializable object to the JMS broker.
     * </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'hello world'.publishTo('queue://com.toro.hello.HelloQueue'){ message ->
     *        println 'received a reply: ${message}'
     *     }
     * </pre>
     */
    @GloopComment(
            "Sends a serializable object to the JMS broker. See\n"
                    + "<a href=\"https://docs.vendor.example/jms-methods/\">here</a>\n"
                    + "for more information "
                    + "</br> "
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    'hello world'.publishTo('queue://com.toro.hello.HelloQueue'){ message ->\n"
                    + "       println 'received a reply: ${message}'\n"
                    + "    }\n"
                    + "</pre>"
    )
    public static void publishTo(
            @GloopParameter( "The object to send" ) Serializable obj,
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            Closure replyClosure
    ) throws JMSException {
        // Forwards to publishObject's closure form. That form rejects a null closure and uses
        // sendAndReceive instead of send, so producer options and message properties cannot be
        // given on this path.
        publishObject( destinationName, obj, replyClosure );
    }

    /**
     * Sends a serializable object to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'hello world'.publishTo('queue://com.toro.hello.HelloQueue', [ "some" : "property"  ])
     * </pre>
     */
    @GloopComment(
            "Sends a serializable object to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    'hello world'.publishTo('queue://com.toro.hello.HelloQueue', [ \"some\" : \"property\"  ])\n"
                    + "</pre>"
    )
    public static void publishTo(
            @GloopParameter( "The object to send" ) Serializable obj,
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            @GloopParameter(
                    "Any properties to set on the message. Property values must be a string or primitive. The\n" +
                            "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                            "    'priority',\n" +
                            "    'ackMode'"
            ) Map<String, Object> properties
    ) throws JMSException {
        // The caller's own map is passed down, and createConfig removes any producer-option keys
        // from it. A map reused for a second call therefore no longer carries persistentDelivery,
        // timeToLive, priority or ackMode.
        publishObject( destinationName, obj, properties );
    }

    /**
     * Send a string to the JMS broker
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     def jmsMessage = 'helloworld'.publishTo('queue://com.toro.hello.HelloQueue')
     * </pre>
     */
    @GloopComment(
            "Send a string to the JMS broker "
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    def jmsMessage = 'helloworld'.publishTo('queue://com.toro.hello.HelloQueue')\n"
                    + "</pre>"
    )
    public static void publishTo(
            @GloopParameter( "The string to send" ) String string,
            @GloopParameter( "The name of the queue/topic to send the object to </br>" ) String destinationName
    ) throws JMSException {
        // String is more specific than Serializable, so a String argument resolves to this
        // overload rather than the object one. The text is therefore sent as a TextMessage, not
        // serialized into an ObjectMessage.
        publishString( destinationName, string );
    }

    /**
     * Send a string to the JMS broker
     */
    @GloopComment(
            "Send a string to the JMS broker"
    )
    public static void publishTo(
            @GloopParameter( "The string to send" ) String string,
            @GloopParameter( "The name of the queue/topic to send the object to </br>" ) String destinationName,
            @GloopParameter(
                    "Any properties to set on the message. Property values must be a string or primitive. The\n" +
                            "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                            "    'priority',\n" +
                            "    'ackMode'"
            ) Map properties
    ) throws JMSException {
        // The map parameter is raw here, unlike publishString's Map<String, Object>, so any Map is
        // accepted at this point. It is passed on unchanged, and createConfig takes the option
        // keys out of it further down.
        publishString( destinationName, string, properties );
    }

    /**
     * Send a string to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'queue://com.toro.hello.HelloQueue'.publishString('hello world'){
     *         println 'received a reply: ${message}'
     *      }
     * </pre>
     */
    @GloopComment(
            "Send a string to the JMS broker. </br> See\n"
                    + "<a href=\"https://docs.vendor.example/jms-methods/\">here</a>\n"
                    + "for more information "
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    'queue://com.toro.hello.HelloQueue'.publishString('hello world'){\n"
                    + "        println 'received a reply: ${message}'\n"
                    + "     }\n"
                    + "</pre>"
    )
    public static void publishTo(
            @GloopParameter( "The string to send" ) String string,
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            Closure replyClosure
    ) throws JMSException {
        // Closure form for strings. It goes to publishString's reply variant, which checks the
        // closure for null and never builds a Config.
        publishString( destinationName, string, replyClosure );
    }

    /**
     * Send a byte array to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     def bytes = new byte[];
     *     ...
     *     bytes.publishTo('queue://com.toro.bytes.BytesQueue')
     * </pre>
     */
    @GloopComment(
            "Send a byte array to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    def bytes = new byte[];\n"
                    + "    ...\n"
                    + "    bytes.publishTo('queue://com.toro.bytes.BytesQueue')\n"
                    + "</pre>"
    )
    public static void publishTo(
            @GloopParameter( "The byte array to send" ) byte[] bytes,
            @GloopParameter( "the name of the queue/topic to send the object to" ) String destinationName
    ) throws JMSException {
        // byte[] is itself Serializable, but this more specific overload is chosen, so the array's
        // contents are written into a BytesMessage rather than the array being serialized as an
        // object.
        publishBytes( destinationName, bytes );
    }

    /**
     * Send a byte array to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     def bytes = new byte[];
     *     ...
     *     bytes.publishTo('queue://com.toro.bytes.BytesQueue')
     * </pre>
     */
    @GloopComment(
            "Send a byte array to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    def bytes = new byte[];\n"
                    + "    ...\n"
                    + "    bytes.publishTo('queue://com.toro.bytes.BytesQueue')\n"
                    + "</pre>"
    )
    public static void publishTo(
            @GloopParameter( "The byte array to send" ) byte[] bytes,
            @GloopParameter( "the name of the queue/topic to send the object to" ) String destinationName,
            @GloopParameter(
                    "Any properties to set on the message. Property values must be a string or primitive. The\n" +
                            "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                            "    'priority',\n" +
                            "    'ackMode'"
            ) Map properties
    ) throws JMSException {
        // As with the other raw-map publishTo overloads, the map flows to publishBytes. There the
        // option keys are removed before the remaining entries become message properties.
        publishBytes( destinationName, bytes, properties );
    }

    /**
     * <a id="jms"/>
     * Send a byte array to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     def bytes = new byte[];
     *     ...
     *     bytes.publishTo('queue://com.toro.bytes.BytesQueue'){ message ->
     *        println 'received a reply: ${message}"
     *     }
     * </pre>
     */
    @GloopComment(
            "<a id=\"jms\"/> Send a byte array to the JMS broker. </br> See\n"
                    + "<a href=\"https://docs.vendor.example/jms-methods/\">here</a>\n"
                    + "for more information "
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    def bytes = new byte[];\n"
                    + "    ...\n"
                    + "    bytes.publishTo('queue://com.toro.bytes.BytesQueue'){ message ->\n"
                    + "       println 'received a reply: ${message}\"\n"
                    + "    }\n"
                    + "</pre>"
    )
    public static void publishTo(
            @GloopParameter( "The byte array to send" ) byte[] bytes,
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            Closure replyClosure
    ) throws JMSException {
        // The closure takes the place of the property map, so the bytes reach sendAndReceive
        // exactly as given. No message properties or producer options can be attached this way.
        publishBytes( destinationName, bytes, replyClosure );
    }

    /**
     * Sends a serializable object to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'queue://com.toro.hello.HelloQueue'.publishObject('hello world', [ "some" : "property"  ])
     * </pre>
     */
    @GloopComment(
            "Sends a serializable object to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    'queue://com.toro.hello.HelloQueue'.publishObject('hello world', [ \"some\" : \"property\"  ])\n"
                    + "</pre>"
    )
    public static void publishObject(
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            @GloopParameter( "The object to send" ) Serializable obj,
            @GloopParameter(
                    "Any properties to set on the message. Property values must be a string or primitive. The\n" +
                            "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                            "    'priority',\n" +
                            "    'ackMode'"
            ) Map<String, Object> properties
    ) throws JMSException {
        // This runs before the message is built, so by the time the callback copies properties
        // onto the message, the four option keys are already gone from the map.
        JmsPublisher.Config config = createConfig( properties );
        // A publisher is requested from the factory on every call and carries only this call's
        // Config, so options from one send are not passed to the next through this code.
        JmsPublisher jmsPublisher = jmsPublisherFactory.create( config );
        // The message is created inside the callback from the Session the publisher supplies,
        // because JMS messages are created by a session. The lambda captures obj and properties
        // from this call.
        jmsPublisher.send( destinationName, session -> {
            // Wraps obj in an ObjectMessage, so a consumer can only read the body if it can
            // deserialize obj's class.
            ObjectMessage message = session.createObjectMessage( obj );
            // Entries left after createConfig become message properties. With an empty map, for
            // example from the two-argument overload, no properties are added.
            JMSUtils.setMessageProperties( message, properties );
            return message;
        } );
    }

    /**
     * Sends a serializable object to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'queue://com.toro.hello.HelloQueue'.publishObject('hello world')
     * </pre>
     */
    @GloopComment(
            "Sends a serializable object to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    'queue://com.toro.hello.HelloQueue'.publishObject('hello world')\n"
                    + "</pre>"
    )
    public static void publishObject(
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            @GloopParameter( "The object to send" ) Serializable obj
    ) throws JMSException {
        // A new HashMap gives createConfig a mutable map to remove from. Because it is empty,
        // default producer options apply and the message carries no properties.
        publishObject( destinationName, obj, new HashMap() );
    }

    /**
     * Sends a serializable object to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'queue://com.toro.hello.HelloQueue'.publishObject('hello world'){ message ->
     *         println 'received a reply: ${message}"
     *     }
     * </pre>
     */
    @GloopComment(
            "Sends a serializable object to the JMS broker. </br> See\n"
                    + "<a href=\"https://docs.vendor.example/jms-methods/\">here</a>\n"
                    + "for more information "
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    'queue://com.toro.hello.HelloQueue'.publishObject('hello world'){ message ->\n"
                    + "        println 'received a reply: ${message}\"\n"
                    + "    }\n"
                    + "</pre>"
    )
    public static void publishObject(
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            @GloopParameter( "The object to send" ) Serializable obj,
            Closure replyClosure
    ) throws JMSException {
        // Spring's Assert.notNull throws IllegalArgumentException with this text for a null
        // closure, before any publisher is requested.
        Assert.notNull( replyClosure, "replyClosure can't be null" );
        // This path has no Config, so the factory's no-argument create is used and none of the
        // four producer options can be set.
        JmsPublisher jmsPublisher = jmsPublisherFactory.create();
        // The raw object, not a prepared message, goes to sendAndReceive. The closure is adapted
        // into the reply handler through its call method reference, so each reply the publisher
        // delivers is passed to the Groovy closure.
        jmsPublisher.sendAndReceive( destinationName, obj, replyClosure::call );
    }

    /**
     * Send a string to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'queue://com.toro.hello.HelloQueue'.publishString('hello world')
     * </pre>
     */
    @GloopComment(
            "Send a string to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    'queue://com.toro.hello.HelloQueue'.publishString('hello world')\n"
                    + "</pre>"
    )
    public static void publishString(
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            @GloopParameter( "The string to send" ) String string
    ) throws JMSException {
        // Same empty-map delegation as publishObject's two-argument form; the result is a
        // TextMessage sent with default options.
        publishString( destinationName, string, new HashMap() );
    }

    /**
     * Send a string to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'queue://com.toro.hello.HelloQueue'.publishString('hello world'){ message ->
     *         println 'received a reply: ${message}'
     *      }
     * </pre>
     */
    @GloopComment(
            "Send a string to the JMS broker. </br> See\n"
                    + "<a href=\"https://docs.vendor.example/jms-methods/\">here</a>\n"
                    + "for more information "
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    'queue://com.toro.hello.HelloQueue'.publishString('hello world'){ message ->\n"
                    + "        println 'received a reply: ${message}'\n"
                    + "     }\n"
                    + "</pre>"
    )
    public static void publishString(
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            @GloopParameter( "The string to send" ) String string,
            Closure replyClosure
    ) throws JMSException {
        // Rejects a null closure before any publisher is requested, the same guard as on the
        // object and byte variants.
        Assert.notNull( replyClosure, "replyClosure can't be null" );
        JmsPublisher jmsPublisher = jmsPublisherFactory.create();
        // The string itself is passed to sendAndReceive; this code does not build a message on the
        // closure path.
        jmsPublisher.sendAndReceive( destinationName, string, replyClosure::call );
    }

    /**
     * Send a string to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'queue://com.toro.hello.HelloQueue'.publishString('hello world', [ "some" : "property" ])
     * </pre>
     */
    @GloopComment(
            "Send a string to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    'queue://com.toro.hello.HelloQueue'.publishString('hello world', [ \"some\" : \"property\" ])\n"
                    + "</pre>"
    )
    public static void publishString(
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            @GloopParameter( "The string to send" ) String string,
            @GloopParameter(
                    "Any properties to set on the message. Property values must be a string or primitive. The\n" +
                            "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                            "    'priority',\n" +
                            "    'ackMode'"
            ) Map<String, Object> properties
    ) throws JMSException {
        // Producer options are pulled out of the caller's map before the message exists, so they
        // cannot leak onto it as properties.
        JmsPublisher.Config config = createConfig( properties );
        JmsPublisher jmsPublisher = jmsPublisherFactory.create( config );
        jmsPublisher.send( destinationName, session -> {
            // createTextMessage puts the string in as the body when the message is created, so
            // nothing has to be written afterwards.
            TextMessage message = session.createTextMessage( string );
            // Copies the leftover entries onto the TextMessage before it is returned to the
            // publisher.
            JMSUtils.setMessageProperties( message, properties );
            return message;
        } );
    }

    /**
     * <a id="jms"/>
     * Send a byte array to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     def bytes = new byte[];
     *     ...
     *     'queue://com.toro.bytes.BytesQueue'.publishBytes(bytes)
     * </pre>
     */
    @GloopComment(
            "<a id=\"jms\"/> Send a byte array to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    def bytes = new byte[];\n"
                    + "    ...\n"
                    + "    'queue://com.toro.bytes.BytesQueue'.publishBytes(bytes)\n"
                    + "</pre>"
    )
    public static void publishBytes(
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            @GloopParameter( "The byte array to send" ) byte[] bytes
    ) throws JMSException {
        // Delegates with a fresh empty map, so the bytes go out in a BytesMessage under default
        // producer options and with no properties.
        publishBytes( destinationName, bytes, new HashMap() );
    }

    /**
     * <a id="jms"/>
     * Send a byte array to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     def bytes = new byte[];
     *     ...
     *     'queue://com.toro.bytes.BytesQueue'.publishBytes(bytes){ message ->
     *        println 'received a reply: ${message}'
     *     }
     * </pre>
     */
    @GloopComment(
            "<a id=\"jms\"/> Send a byte array to the JMS broker. </br> See\n"
                    + "<a href=\"https://docs.vendor.example/jms-methods/\">here</a>\n"
                    + "for more information "
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    def bytes = new byte[];\n"
                    + "    ...\n"
                    + "    'queue://com.toro.bytes.BytesQueue'.publishBytes(bytes){ message ->\n"
                    + "       println 'received a reply: ${message}'\n"
                    + "    }\n"
                    + "</pre>"
    )
    public static void publishBytes(
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            @GloopParameter( "The byte array to send" ) byte[] bytes,
            Closure replyClosure
    ) throws JMSException {
        // Same null-closure check as the other closure variants; it throws
        // IllegalArgumentException before any publisher exists.
        Assert.notNull( replyClosure, "replyClosure can't be null" );
        JmsPublisher jmsPublisher = jmsPublisherFactory.create();
        // The byte array goes to sendAndReceive as is, and the closure's call receives the reply.
        jmsPublisher.sendAndReceive( destinationName, bytes, replyClosure::call );
    }

    /**
     * <a id="jms"/>
     * Send a byte array to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     def bytes = new byte[];
     *     ...
     *     'queue://com.toro.bytes.BytesQueue'.publishBytes(bytes)
     * </pre>
     */
    @GloopComment(
            "<a id=\"jms\"/> Send a byte array to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    def bytes = new byte[];\n"
                    + "    ...\n"
                    + "    'queue://com.toro.bytes.BytesQueue'.publishBytes(bytes)\n"
                    + "</pre>"
    )
    public static void publishBytes(
            @GloopParameter( "The name of the queue/topic to send the object to" ) String destinationName,
            @GloopParameter( "The byte array to send" ) byte[] bytes,
            @GloopParameter(
                    "Any properties to set on the message. Property values must be a string or primitive. The\n" +
                            "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                            "    'priority',\n" +
                            "    'ackMode'"
            ) Map<String, Object> properties
    ) throws JMSException {
        // Options are split from properties here. For example, [priority: 4, some: 'x'] gives a
        // Config with priority 4 and leaves only 'some' to be set on the message.
        JmsPublisher.Config config = createConfig( properties );
        JmsPublisher jmsPublisher = jmsPublisherFactory.create( config );
        jmsPublisher.send( destinationName, session -> {
            // createBytesMessage starts with an empty body, unlike the object and text factories,
            // so the payload has to be written in separately.
            BytesMessage message = session.createBytesMessage();
            // Writes the whole array in one call; a zero-length array produces a message with an
            // empty body.
            message.writeBytes( bytes );
            // Set after the body is written, on the same message that the callback then returns to
            // the publisher.
            JMSUtils.setMessageProperties( message, properties );
            return message;
        } );
    }

    /**
     * Sends a serializable object to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'hello world'.replyTo( requestMessage )
     * </pre>
     */
    @GloopComment(
            "Sends a serializable object to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    'hello world'.replyTo( requestMessage )\n"
                    + "</pre>"
    )
    public static void replyTo(
            @GloopParameter( "The object to send" ) Serializable obj,
            @GloopParameter( "The message to reply to." ) Message requestMessage
    ) throws JMSException {
        // Swaps the arguments into replyWith's message-first order; the reply is built as an
        // ObjectMessage with default options.
        replyWith( requestMessage, obj );
    }

    /**
     * Sends a serializable object to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'hello world'.replyTo( requestMessage, properties )
     * </pre>
     */
    @GloopComment(
            "Sends a serializable object to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    'hello world'.replyTo( requestMessage, properties )\n"
                    + "</pre>"
    )
    public static void replyTo(
            @GloopParameter( "The object to send" ) Serializable obj,
            @GloopParameter( "The message to reply to." ) Message requestMessage,
            @GloopParameter(
                    "Any properties to set on the message. Property values must be a string or primitive. The\n" +
                            "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                            "    'priority',\n" +
                            "    'ackMode'"
            ) Map<String, Object> properties
    ) throws JMSException {
        // The caller's map is forwarded as is, so replyWith's createConfig call removes its option
        // keys in place.
        replyWith( requestMessage, obj, properties );
    }

    /**
     * Send a string to the JMS broker
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *    'hello world'.publishTo('queue://com.toro.hello.HelloQueue')
     * </pre>
     */
    @GloopComment(
            "Send a string to the JMS broker "
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "   'hello world'.publishTo('queue://com.toro.hello.HelloQueue')\n"
                    + "</pre>"
    )
    public static void replyTo(
            @GloopParameter( "The string to send" ) String string,
            @GloopParameter( "The message to reply to." ) Message requestMessage
    ) throws JMSException {
        // String resolves ahead of the Serializable overload, so this reply is sent as a
        // TextMessage.
        replyWith( requestMessage, string );
    }

    /**
     * Send a string to the JMS broker
     */
    @GloopComment(
            "Send a string to the JMS broker"
    )
    public static void replyTo(
            @GloopParameter( "The string to send" ) String string,
            @GloopParameter( "The message to reply to." ) Message requestMessage,
            @GloopParameter(
                    "Any properties to set on the message. Property values must be a string or primitive. The\n" +
                            "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                            "    'priority',\n" +
                            "    'ackMode' " +
                            "<b>Example\n" +
                            "    usage:</b>\n" +
                            "    <p/>\n" +
                            "    <p/>\n" +
                            "    <pre></pre>"
            ) Map<String, Object> properties
    ) throws JMSException {
        // Forwards the string and the map to replyWith. The reply has no destination name of its
        // own; it is sent through the publisher's reply using requestMessage.
        replyWith( requestMessage, string, properties );
    }

    /**
     * Send a byte array to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     def bytes = new byte[];
     *     ...
     *     bytes.publishTo(myDestination)
     * </pre>
     */
    @GloopComment(
            "Send a byte array to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    def bytes = new byte[];\n"
                    + "    ...\n"
                    + "    bytes.publishTo(myDestination)\n"
                    + "</pre>"
    )
    public static void replyTo(
            @GloopParameter( "The byte array to send" ) byte[] bytes,
            @GloopParameter( "The message to reply to." ) Message requestMessage
    ) throws JMSException {
        // byte[] resolves here rather than to the Serializable overload, so the reply is a
        // BytesMessage holding the array's contents.
        replyWith( requestMessage, bytes );
    }

    /**
     * Send a byte array to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     def bytes = new byte[];
     *     ...
     *     bytes.replyTo(myDestination)
     * </pre>
     */
    @GloopComment(
            "Send a byte array to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    def bytes = new byte[];\n"
                    + "    ...\n"
                    + "    bytes.replyTo(myDestination)\n"
                    + "</pre>"
    )
    public static void replyTo(
            @GloopParameter( "The byte array to send" ) byte[] bytes,
            @GloopParameter( "The message to reply to." ) Message requestMessage,
            @GloopParameter(
                    "Any properties to set on the message. Property values must be a string or primitive. The\n" +
                            "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                            "    'priority',\n" +
                            "    'ackMode'"
            ) Map<String, Object> properties
    ) throws JMSException {
        // Passes the map to replyWith, which extracts the producer options before setting the
        // remaining entries on the reply.
        replyWith( requestMessage, bytes, properties );
    }

    /**
     * Sends a serializable object to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     message.replyWith('hello world')
     * </pre>
     */
    @GloopComment(
            "Sends a serializable object to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    message.replyWith('hello world')\n"
                    + "</pre>"
    )
    public static void replyWith(
            @GloopParameter( "The message to reply to." ) Message requestMessage,
            @GloopParameter( "The object to send" ) Serializable obj
    ) throws JMSException {
        // A fresh empty map means default producer options and no properties on the reply.
        replyWith( requestMessage, obj, new HashMap() );
    }

    /**
     * Sends a serializable object to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     message.replyWith('hello world', [ "some" : "property" ])
     * </pre>
     */
    @GloopComment(
            "Sends a serializable object to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    message.replyWith('hello world', [ \"some\" : \"property\" ])\n"
                    + "</pre>"
    )
    public static void replyWith(
            @GloopParameter( "The message to reply to." ) Message requestMessage,
            @GloopParameter( "The object to send" ) Serializable obj,
            @GloopParameter(
                    "Any properties to set on the message. Property values must be a string or primitive. The\n" +
                            "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                            "    'priority',\n" +
                            "    'ackMode'"
            ) Map<String, Object> properties
    ) throws JMSException {
        // Uses the same option extraction as the publish path, so a reply can be given its own
        // options. For example, [timeToLive: 30000] sets a 30000 ms timeToLive on this reply's
        // Config.
        JmsPublisher.Config config = createConfig( properties );
        JmsPublisher jmsPublisher = jmsPublisherFactory.create( config );
        // reply takes the request message in place of a destination name. Where the reply goes is
        // resolved by the publisher from requestMessage, not by this code, while the callback
        // still builds the body.
        jmsPublisher.reply( requestMessage, session -> {
            // The reply body is an ObjectMessage wrapping obj.
            ObjectMessage message = session.createObjectMessage( obj );
            // Only the entries that createConfig left in the map are copied onto the reply.
            JMSUtils.setMessageProperties( message, properties );
            return message;
        } );
    }

    /**
     * Send a string to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     message.replyWith('hello world')
     * </pre>
     */
    @GloopComment(
            "Send a string to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    message.replyWith('hello world')\n"
                    + "</pre>"
    )
    public static void replyWith(
            @GloopParameter( "The message to reply to." ) Message requestMessage,
            @GloopParameter( "The string to send" ) String string
    ) throws JMSException {
        // Fresh empty map, so the text reply uses default producer options and carries no
        // properties.
        replyWith( requestMessage, string, new HashMap() );
    }

    /**
     * Send a string to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     message.replyWith('hello world')
     * </pre>
     */
    @GloopComment(
            "Send a string to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    message.replyWith('hello world')\n"
                    + "</pre>"
    )
    public static void replyWith(
            @GloopParameter( "The message to reply to." ) Message requestMessage,
            @GloopParameter( "The string to send" ) String string,
            @GloopParameter(
                    "Any properties to set on the message. Property values must be a string or primitive. The\n" +
                            "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                            "    'priority',\n" +
                            "    'ackMode'"
            ) Map<String, Object> properties
    ) throws JMSException {
        // Strips the option keys from the caller's map before the reply message is built.
        JmsPublisher.Config config = createConfig( properties );
        JmsPublisher jmsPublisher = jmsPublisherFactory.create( config );
        // Same reply path as the object version; only the message type created in the callback
        // differs.
        jmsPublisher.reply( requestMessage, session -> {
            // The string becomes the reply's text body at creation.
            TextMessage message = session.createTextMessage( string );
            // Sets the leftover entries on the text reply.
            JMSUtils.setMessageProperties( message, properties );
            return message;
        } );
    }

    /**
     * <a id="jms"/>
     * Send a byte array to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     def bytes = new byte[];
     *     ...
     *     message.replyWith( bytes )
     * </pre>
     */
    @GloopComment(
            "<a id=\"jms\"/> Send a byte array to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    def bytes = new byte[];\n"
                    + "    ...\n"
                    + "    message.replyWith( bytes )\n"
                    + "</pre>"
    )
    public static void replyWith(
            @GloopParameter( "The message to reply to." ) Message requestMessage,
            @GloopParameter( "The byte array to send" ) byte[] bytes
    ) throws JMSException {
        // Fresh empty map, so the byte reply uses default options and carries no properties.
        replyWith( requestMessage, bytes, new HashMap() );
    }

    /**
     * Send a byte array to the JMS broker. </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     def bytes = new byte[];
     *     ...
     *     message.replyWith(bytes)
     * </pre>
     */
    @GloopComment(
            "Send a byte array to the JMS broker. </br>\n"
                    + "<b>Example usage:</b>\n"
                    + "<p/>\n"
                    + "<p/>\n"
                    + "<pre>\n"
                    + "    def bytes = new byte[];\n"
                    + "    ...\n"
                    + "    message.replyWith(bytes)\n"
                    + "</pre>"
    )
    public static void replyWith(
            @GloopParameter( "The message to reply to." ) Message requestMessage,
            @GloopParameter( "The byte array to send" ) byte[] bytes,
            @GloopParameter(
                    "Any properties to set on the message. Property values must be a string or primitive. The\n" +
                            "    producer options can also be configured with the following keys: 'persistentDelivery', 'timeToLive',\n" +
                            "    'priority',\n" +
                            "    'ackMode'"
            ) Map<String, Object> properties
    ) throws JMSException {
        // Same option split as the other map-taking senders, applied to a reply.
        JmsPublisher.Config config = createConfig( properties );
        JmsPublisher jmsPublisher = jmsPublisherFactory.create( config );
        // The reply goes back through requestMessage; the callback builds a BytesMessage for it.
        jmsPublisher.reply( requestMessage, session -> {
            BytesMessage message = session.createBytesMessage();
            // The body starts empty, so the full array is written in; an empty array leaves an
            // empty body.
            message.writeBytes( bytes );
            // Properties go on after the body, on the same reply message returned to the
            // publisher.
            JMSUtils.setMessageProperties( message, properties );
            return message;
        } );
    }

    /**
     * <a id="jms-alert"/>
     * Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'
     * </br>
     * Defaults for the AlertJMSMessage to be sent to JMS Broker: <br/>
     *     Source : Integrate Package name <br/>
     *     Severity: 0 <br/>
     *     Properties : empty map <br/>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'hello world'.sendAlert()
     * </pre>
     */
    @GloopComment(
            "<a id=\"jms-alert\"/> Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'\n" +
            "</br>\n" +
            "Defaults for the AlertJMSMessage to be sent to JMS Broker: <br/>\n" +
                "Source : Integrate Package name <br/>\n" +
                "Severity: 0 <br/>\n" +
                "Properties : empty map <br/>\n" +
                "<b>Example usage:</b>\n" +
                "<p/>\n" +
                "<p/>\n" +
                "<pre>\n" +
                "    'hello world'.sendAlert()\n" +
                "</pre>"
    )
    public static void sendAlert(
            @GloopParameter( "alert message" ) String message
    ) throws JMSException {
        // Defaults severity to 0. The two-argument overload then supplies the current package's
        // name as the source.
        sendAlert( message, 0 );
    }

    /**
     * Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'
     * </br>
     * Defaults for the AlertJMSMessage to be sent to JMS Broker: <br/>
     *     Source : Integrate Package name <br/>
     *     Properties : empty map <br/>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'hello world'.sendAlert( 1 )
     * </pre>
     */
    @GloopComment(
            "Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'" +
            " </br>\n" +
            "Defaults for the AlertJMSMessage to be sent to JMS Broker: <br/>\n" +
                "Source : Integrate Package name <br/>\n" +
                "Properties : empty map <br/>\n" +
                "<b>Example usage:</b>\n" +
                "<p/>\n" +
                "<p/>\n" +
                "<pre>\n" +
                "    'hello world'.sendAlert( 1 )\n" +
                "</pre>"
    )
    public static void sendAlert(
            @GloopParameter( "alert message" ) String message,
            int severity
    ) throws JMSException {
        // The source comes from the package that GroovyMethods.getPackage returns for the current
        // context.
        ESBPackage esbPackage = GroovyMethods.getPackage();
        // Without a package there is no default source. Guava's checkState then throws
        // IllegalStateException with this text, before getName could fail on null.
        Preconditions.checkState( esbPackage != null, "No package has been set." );
        // null is passed for properties; the AlertJMSMessage constructor decides what that
        // becomes.
        sendAlert( message, esbPackage.getName(), severity, null );
    }

    /**
     * Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'
     * </br>
     * Defaults for the AlertJMSMessage to be sent to JMS Broker: <br/>
     *     Severity: 0 <br/>
     *     Properties : empty map <br/>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'hello world'.sendAlert('Integrate Alert Package' )
     * </pre>
     */
    @GloopComment(
            "Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'" +
            " </br>\n" +
            "Defaults for the AlertJMSMessage to be sent to JMS Broker: <br/>\n" +
                "Severity: 0 <br/>\n" +
                "Properties : empty map <br/>\n" +
                "<b>Example usage:</b>\n" +
                "<p/>\n" +
                "<p/>\n" +
                "<pre>\n" +
                "    'hello world'.sendAlert('Integrate Alert Package' )\n" +
                "</pre>"
    )
    public static void sendAlert(
            @GloopParameter( "alert message" ) String message,
            @GloopParameter( "The source of the alert" ) String source
    ) throws JMSException {
        // The caller supplies the source, so no package lookup happens and no
        // IllegalStateException can arise here. Severity is 0 and properties is null.
        sendAlert( message, source, 0, null );
    }

    /**
     * Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'
     * </br>
     * Defaults for the AlertJMSMessage to be sent to JMS Broker: <br/>
     *     Properties : empty map <br/>
     * <p/>
     * <p/>
     * <pre>
     *     'hello world'.sendAlert('Integrate Alert Package', 0 )
     * </pre>
     */
    @GloopComment(
            "Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'" +
            " </br>\n" +
            "Defaults for the AlertJMSMessage to be sent to JMS Broker: <br/>\n" +
                "Properties : empty map <br/>\n" +
                "<p/>\n" +
                "<p/>\n" +
                "<pre>\n" +
                "    'hello world'.sendAlert('Integrate Alert Package', 0 )\n" +
                "</pre>"
    )
    public static void sendAlert(
            @GloopParameter( "alert message" ) String message,
            @GloopParameter( "The source of the alert" ) String source,
            @GloopParameter( "Severity of the alert" ) int severity
    ) throws JMSException {
        // Only the properties argument is defaulted, to null.
        sendAlert( message, source, severity, null );
    }

    /**
     * Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'
     * </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     'hello world'.sendAlert('Integrate Alert Package', 0, [ 'data' : 'exampleData' ] )
     * </pre>
     */
    @GloopComment(
            "Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'" +
            " </br>\n" +
            "<b>Example usage:</b>\n" +
                    "<p/>\n" +
                    "<p/>\n" +
                    "<pre>\n" +
                    "    'hello world'.sendAlert('Integrate Alert Package', 0, [ 'data' : 'exampleData' ] )\n" +
                    "</pre>"
    )
    public static void sendAlert(
            @GloopParameter( "alert message" ) String message,
            @GloopParameter( "The source of the alert" ) String source,
            @GloopParameter( "Severity of the alert" ) int severity,
            @GloopParameter( "properties of the alert" ) Map<Serializable, Serializable> properties
    ) throws JMSException {
        // Builds the alert object from the four values and hands it to the single-argument form,
        // which does the publishing.
        sendAlert( new AlertJMSMessage( message, source, severity, properties ) );
    }

    /**
     * Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'
     * </br>
     * <b>Example usage:</b>
     * <p/>
     * <p/>
     * <pre>
     *     def alertJMSMessage = new AlertJMSMessage('My Message','Source',0,[ 'data' : 'exampleData' ] )
     *     alertJMSMessage.sendAlert()
     * </pre>
     */
    @GloopComment(
            "Sends an AlertJMSMessage object to JMS Topic 'topic://io.toro.integrate.alert.AlertQueue'" +
            " </br>\n" +
            "<b>Example usage:</b>\n" +
                    "<p/>\n" +
                    "<p/>\n" +
                    "<pre>\n" +
                    "    def alertJMSMessage = new AlertJMSMessage('My Message','Source',0,[ 'data' : 'exampleData' ] )\n" +
                    "    alertJMSMessage.sendAlert()\n" +
                    "</pre>"
    )
    @GloopHide
    public static void sendAlert(
            @GloopParameter( "AlertJMSMessage object to be sent to JMS Broker" ) AlertJMSMessage alertJMSMessage
    ) throws JMSException {
        // Alerts are published as an ObjectMessage to the fixed AlertJMSMessage.DESTINATION_NAME
        // through the two-argument publishObject. They therefore use default producer options and
        // carry no JMS message properties, and the alert's own properties travel inside the
        // serialized object.
        publishObject( AlertJMSMessage.DESTINATION_NAME, alertJMSMessage );
    }
}
