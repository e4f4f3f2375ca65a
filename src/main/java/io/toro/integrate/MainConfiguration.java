package io.toro.integrate;

import io.toro.integrate.context.ApplicationContextHolder;
import io.toro.integrate.core.email.EmailClient;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.jms.JmsPublisher;
import io.toro.integrate.core.util.ESBUtils;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The beans of Integrate.
 */
@Configuration
public class MainConfiguration {

    @Bean
    public static ApplicationContextHolder applicationContextHolder() {
        return new ApplicationContextHolder();
    }

    @Bean
    public PackageManager packageManager() {
        return new PackageManager();
    }

    @Bean
    public LoggerMethods loggerMethods() {
        return new LoggerMethods();
    }

    @Bean
    public KafkaClientsMethods kafkaClientsMethods() {
        return new KafkaClientsMethods();
    }

    @Bean
    public EmailClient emailClient() {
        return new EmailClient();
    }

    /**
     * The embedded JMS broker, reached in this JVM through {@code vm://localhost}; its messages
     * are kept in memory only.
     */
    @Bean(initMethod = "start", destroyMethod = "stop")
    public BrokerService jmsBroker() {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("localhost");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.setDataDirectoryFile(ESBUtils.getHomeFile("data/activemq"));
        return broker;
    }

    @Bean
    public ConnectionFactory jmsConnectionFactory(BrokerService jmsBroker) {
        return new ActiveMQConnectionFactory("vm://" + jmsBroker.getBrokerName() + "?create=false");
    }

    @Bean
    public JmsPublisher.Factory jmsPublisherFactory(ConnectionFactory jmsConnectionFactory) {
        return new JmsPublisher.Factory(jmsConnectionFactory);
    }
}
