/*
 * Starts a one-node Kafka cluster inside the test JVM, creates a two-partition topic, and checks
 * that producers made by each createProducer overload can send through the send overloads. A plain
 * consumer reads both partitions back and records each value together with the partition it landed
 * in. This checks both the serialization and the chosen partition.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.toro.integrate.KafkaClientsMethods.SerializerClass;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Bytes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** KafkaClientsMethods against an in-process KRaft broker on loopback. */
class KafkaClientsMethodsTest {

    private static final String TOPIC = "orders";
    private static KafkaClusterTestKit cluster;

    @BeforeAll
    static void startBroker() throws Exception {
        // One combined node acts as both broker and controller; format must run before startup,
        // and waitForReadyBrokers keeps topic creation from racing the start.
        cluster = new KafkaClusterTestKit.Builder( new TestKitNodes.Builder().setCombined( true )
                .setNumBrokerNodes( 1 ).setNumControllerNodes( 1 ).build() ).build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        try ( Admin admin = Admin.create( Map.of( "bootstrap.servers", cluster.bootstrapServers() ) ) ) {
            // Two partitions make the explicit partitions 0 and 1 in the sends exist, and a
            // replication factor of 1 matches the single broker; all().get() blocks until the
            // topic is created.
            admin.createTopics( List.of( new NewTopic( TOPIC, 2, (short) 1 ) ) ).all().get();
        }
    }

    @AfterAll
    static void stopBroker() throws Exception {
        cluster.close();
    }

    @Test
    void producersOfEachFormSendRecordsReadBackWithKeyValueAndPartition() throws Exception {
        String servers = cluster.bootstrapServers();
        Properties strings = new Properties();
        // These string serializers in the configs override the BYTES enums of the last producer,
        // which is why it can send String keys and values.
        strings.put( ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class );
        strings.put( ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class );
        KafkaProducer enums = KafkaClientsMethods.createProducer( servers, SerializerClass.STRING, SerializerClass.STRING );
        KafkaProducer classes = KafkaClientsMethods.createProducer( servers, StringSerializer.class, StringSerializer.class );
        // no serializer given: Bytes keys and values
        KafkaProducer bytes = KafkaClientsMethods.createProducer( servers, new Properties() );
        // the configs' serializers replace the enum ones
        KafkaProducer overridden = KafkaClientsMethods.createProducer( servers, SerializerClass.BYTES, SerializerClass.BYTES, strings );
        KafkaClientsMethods.send( enums, TOPIC, "k0", "v0" );
        KafkaClientsMethods.send( classes, TOPIC, 1, "k1", "v1" );
        KafkaClientsMethods.send( bytes, TOPIC, 0, Bytes.wrap( "k2".getBytes() ), Bytes.wrap( "v2".getBytes() ) );
        KafkaClientsMethods.send( overridden, TOPIC, 1, "k3", "v3" );
        // Closing each producer waits for its buffered sends to complete before the consumer
        // starts reading.
        for ( KafkaProducer producer : List.of( enums, classes, bytes, overridden ) ) {
            producer.close();
        }

        Map<String, String> received = new HashMap<>();
        // earliest makes the new consumer start at the beginning of each partition, since it has
        // no committed offsets.
        try ( KafkaConsumer<String, String> consumer = new KafkaConsumer<>( Map.of( "bootstrap.servers", servers,
                ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest" ), new StringDeserializer(), new StringDeserializer() ) ) {
            consumer.assign( List.of( new TopicPartition( TOPIC, 0 ), new TopicPartition( TOPIC, 1 ) ) );
            // Polls at most 20 times, one second each, and stops as soon as all four keys are in.
            for ( int i = 0; i < 20 && received.size() < 4; i++ ) {
                for ( ConsumerRecord<String, String> record : consumer.poll( Duration.ofSeconds( 1 ) ) ) {
                    // k0 was sent without a partition, so its partition is left out; the others
                    // get "@" and their partition, so v1 on partition 1 becomes v1@1.
                    received.put( record.key(), record.value() + ( record.key().equals( "k0" ) ? "" : "@" + record.partition() ) );
                }
            }
        }
        assertEquals( Map.of( "k0", "v0", "k1", "v1@1", "k2", "v2@0", "k3", "v3@1" ), received );
    }
}
