package io.toro.integrate;

import io.toro.ast.docs.annotation.AutoDocs;
import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.ByteBufferSerializer;
import org.apache.kafka.common.serialization.BytesSerializer;
import org.apache.kafka.common.serialization.DoubleSerializer;
import org.apache.kafka.common.serialization.FloatSerializer;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.kafka.common.serialization.ShortSerializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Provides various methods for interacting with the Kafka Producer Client (org.apache.kafka.clients) library.
 */
@AutoDocs(classes = {})
public final class KafkaClientsMethods {

    /**
     * Creates a {@link KafkaProducer producer} using the provided {@link ProducerConfig configuration}. It is used for
     * publishing messages.
     *
     * @param bootstrapServers  comma-separated values of host/port pairs to use for establishing initial connection to
     *                          the Kafka cluster
     * @param keySerializer     {@link SerializerClass serializer} for key;
     * @param valueSerializer   {@link SerializerClass serializer} for value;
     * @param producerConfigs   key-value pairs producer configs; valid configurations are documented <a
     *                          href="http://kafka.apache.org/documentation.html#producerconfigs">here</a>
     * @return {@link KafkaProducer} the producer
     */
    @GloopParameter( "{@link KafkaProducer} the producer" )
    @GloopComment( "Creates a {@link KafkaProducer producer} using the provided {@link ProducerConfig configuration}. It is used for\n" +
            "publishing messages." )
    @GloopObjectParameter( "producer{\n" +
            "producer:object:KafkaProducer object\n" +
            "}" )
    public static KafkaProducer createProducer(
            @GloopParameter( defaultValue = "localhost:9092",
                    value = "comma-separated values of host/port pairs to use for establishing initial connection to\n" +
                            "                        the Kafka cluster" )
            String bootstrapServers,
            @GloopParameter( choices = { "BYTES", "BYTE_BUFFER", "DOUBLE", "FLOAT", "INTEGER", "LONG", "SHORT",
                    "STRING" },
                    value = "{@link SerializerClass serializer} for key;",
                    defaultValue = "STRING" )
            SerializerClass keySerializer,
            @GloopParameter( choices = { "BYTES", "BYTE_BUFFER", "DOUBLE", "FLOAT", "INTEGER", "LONG", "SHORT",
                    "STRING" },
                    value = "{@link SerializerClass serializer} for value;",
                    defaultValue = "STRING" )
            SerializerClass valueSerializer,
            @GloopParameter( value = "key-value pairs producer configs; valid configurations are documented <a\n" +
                    "                        href=\"http://kafka.apache.org/documentation.html#producerconfigs\">here</a>" )
            Properties producerConfigs ) {
        // Base settings go in first and producerConfigs is merged last. Any serializer or
        // bootstrap key in producerConfigs therefore replaces the value set here.
        final Properties props = new Properties();
        // Properties rejects null values, so a null bootstrapServers throws NullPointerException
        // here.
        props.put( ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers );
        // The Class object is stored rather than a class name, and Kafka accepts either. A null
        // keySerializer or valueSerializer fails on the field access.
        props.put( ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, keySerializer.clazz );
        props.put( ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, valueSerializer.clazz );
        // A null producerConfigs means no overrides; the three settings above are used as they
        // are.
        if ( producerConfigs != null ) {
            props.putAll( producerConfigs );
        }
        return new KafkaProducer( props );
    }

    /**
     * Creates a {@link KafkaProducer producer}. It is used for publishing messages.
     *
     * @param bootstrapServers  comma-separated values of host/port pairs to use for establishing initial connection to
     *                          the Kafka cluster
     * @param keySerializer     {@link SerializerClass serializer} for key;
     * @param valueSerializer   {@link SerializerClass serializer} for value;
     * @return {@link KafkaProducer} the producer
     */
    @GloopParameter( "{@link KafkaProducer} the producer" )
    @GloopComment( "Creates a {@link KafkaProducer producer}. It is used for publishing messages." )
    public static KafkaProducer createProducer(
            @GloopParameter( defaultValue = "localhost:9092",
                    value = "comma-separated values of host/port pairs to use for establishing initial connection to\n" +
                            "                        the Kafka cluster" )
            String bootstrapServers,
            @GloopParameter( choices = { "BYTES", "BYTE_BUFFER", "DOUBLE", "FLOAT", "INTEGER", "LONG", "SHORT",
                    "STRING" },
                    value = "{@link SerializerClass serializer} for key;",
                    defaultValue = "STRING" )
            SerializerClass keySerializer,
            @GloopParameter( choices = { "BYTES", "BYTE_BUFFER", "DOUBLE", "FLOAT", "INTEGER", "LONG", "SHORT",
                    "STRING" },
                    value = "{@link SerializerClass serializer} for value;",
                    defaultValue = "STRING" )
            SerializerClass valueSerializer ) {
        return createProducer( bootstrapServers, keySerializer, valueSerializer, null );
    }

    /**
     * Creates a {@link KafkaProducer producer}. It is used for publishing messages.
     *
     * @param bootstrapServers  comma-separated values of host/port pairs to use for establishing initial connection to
     *                          the Kafka cluster
     * @param keySerializer     serializer class for key that
     *                          implements {@link org.apache.kafka.common.serialization.Serializer}
     * @param valueSerializer   serializer class for value that
     *                          implements {@link org.apache.kafka.common.serialization.Serializer}
     * @return {@link KafkaProducer} the producer
     */
    @GloopParameter( "{@link KafkaProducer} the producer" )
    @GloopComment( "Creates a {@link KafkaProducer producer}. It is used for publishing messages." )
    public static KafkaProducer createProducer(
            @GloopParameter( defaultValue = "localhost:9092",
                    value = "comma-separated values of host/port pairs to use for establishing initial connection to\n" +
                            "                        the Kafka cluster" )
            String bootstrapServers,
            @GloopParameter("serializer class for key that\n" +
                    "                        implements {@link org.apache.kafka.common.serialization.Serializer}" )
            Class<? extends Serializer> keySerializer,
            @GloopParameter("serializer class for value that\n" +
                    "                        implements {@link org.apache.kafka.common.serialization.Serializer}" )
            Class<? extends Serializer> valueSerializer ) {
        // These entries travel in producerConfigs and override the BYTES placeholders through
        // putAll. For example, StringSerializer.class given for the key ends up as the key
        // serializer, and BytesSerializer is discarded. Null classes fail here, since Properties
        // rejects null values.
        final Properties props = new Properties();
        props.put( ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, keySerializer );
        props.put( ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, valueSerializer );
        // BYTES is only a placeholder that the props above always replace.
        return createProducer( bootstrapServers, SerializerClass.BYTES, SerializerClass.BYTES, props );
    }

    /**
     * Creates a {@link KafkaProducer producer} using the provided {@link ProducerConfig configuration}. It is used for
     * publishing messages.
     *
     * @param bootstrapServers  comma-separated values of host/port pairs to use for establishing initial connection to
     *                          the Kafka cluster
     * @param producerConfigs   key-value pairs producer configs; valid configurations are documented <a
     *                          href="http://kafka.apache.org/documentation.html#producerconfigs">here</a>
     * @return {@link KafkaProducer} the producer
     */
    @GloopParameter( "{@link KafkaProducer} the producer" )
    @GloopComment( "Creates a {@link KafkaProducer producer} using the provided {@link ProducerConfig configuration}. It is used for\n" +
            "publishing messages." )
    public static KafkaProducer createProducer(
            @GloopParameter( defaultValue = "localhost:9092",
                    value = "comma-separated values of host/port pairs to use for establishing initial connection to\n" +
                            "                        the Kafka cluster" )
            String bootstrapServers,
            @GloopParameter( value = "key-value pairs producer configs; valid configurations are documented <a\n" +
                    "                        href=\"http://kafka.apache.org/documentation.html#producerconfigs\">here</a>" )
            Properties producerConfigs ) {
        // Both serializers default to BYTES, so keys and values must be Bytes instances unless
        // producerConfigs names other serializer classes.
        return createProducer( bootstrapServers, SerializerClass.BYTES, SerializerClass.BYTES, producerConfigs );
    }

    /**
     * Asynchronously send a record to a topic.
     *
     * @param producer  the {@link KafkaProducer} producer
     * @param topic     the topic the message will be appended to
     * @param key       the key that will be included in the message
     * @param value     the record contents
     */
    @GloopComment( "Asynchronously send a record to a topic." )
    public static void send(
            @GloopParameter( "the {@link KafkaProducer producer} object" )
            KafkaProducer<Object, Object> producer,
            @GloopParameter( "the topic the message will be appended to" )
            String topic,
            @GloopParameter( "the key that will be included in the message" )
            Object key,
            @GloopParameter( "the record contents" )
            Object value ) {
        // The returned Future is not kept, so this call neither waits for nor reports the broker's
        // acknowledgement. The caller owns the producer and must flush or close it.
        producer.send( new ProducerRecord( topic, key, value ) );
    }

    /**
     * Asynchronously send a record to a topic.
     *
     * @param producer  the {@link KafkaProducer producer} object
     * @param topic     the topic the message will be appended to
     * @param partition the partition to which the record should be sent
     * @param key       the key that will be included in the message
     * @param value     the record contents
     */
    @GloopComment( "Asynchronously send a record to a topic." )
    public static void send(
            @GloopParameter( "the {@link KafkaProducer producer} object" )
            KafkaProducer<Object, Object> producer,
            @GloopParameter( "the topic the message will be appended to" )
            String topic,
            @GloopParameter( "the partition to which the record should be sent" )
            int partition,
            @GloopParameter( "the key that will be included in the message" )
            Object key,
            @GloopParameter( "the record contents" )
            Object value ) {
        // The int partition is boxed to match the constructor that takes topic, partition, key and
        // value.
        producer.send( new ProducerRecord( topic, partition, key, value ) );
    }

    // Constant names match the choices strings listed on the createProducer parameters, so
    // renaming one without the other leaves them out of step.
    enum SerializerClass {

        BYTES( BytesSerializer.class ),
        BYTE_BUFFER( ByteBufferSerializer.class ),
        DOUBLE( DoubleSerializer.class ),
        FLOAT( FloatSerializer.class ),
        INTEGER( IntegerSerializer.class ),
        LONG( LongSerializer.class ),
        SHORT( ShortSerializer.class ),
        STRING( StringSerializer.class );

        /**
         * Private, but read directly by the enclosing class, which Java allows for nested types.
         */
        private final Class<? extends Serializer> clazz;

        SerializerClass( Class<? extends Serializer> clazz ) {
            this.clazz = clazz;
        }
    }
}
