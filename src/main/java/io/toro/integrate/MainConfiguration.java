/*
 * Declares the Spring beans the program starts with: the package manager and endpoint provider,
 * data sources, an embedded JMS broker with its connection factory, and the helper objects for
 * Groovy code, which GroovyMethods gathers into one list. This is a @Configuration class, so
 * Spring proxies it. Calls between bean methods, such as the several calls to packageManager(),
 * therefore return the one container-managed instance rather than a new object.
 */
package io.toro.integrate;

import io.toro.integrate.context.ApplicationContextHolder;
import io.toro.integrate.core.email.EmailClient;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.http.ESBHttpClient;
import io.toro.integrate.core.http.HttpProxyService;
import io.toro.integrate.core.jabber.JabberConnectionManager;
import io.toro.integrate.core.jabber.JabberTriggerFactory;
import io.toro.integrate.core.jms.JmsPublisher;
import io.toro.integrate.core.util.ESBUtils;
import io.toro.integrate.database.DataSourceManager;
import io.toro.integrate.database.JdbcDataSourceManager;
import io.toro.integrate.endpoint.DefaultEndpointServiceProvider;
import io.toro.integrate.endpoint.SchedulerTriggerFactory;
import io.toro.integrate.gloop.http.DefaultGloopHttpContextFactory;
import io.toro.integrate.gloop.http.DefaultGloopHttpRequestFactory;
import io.toro.integrate.gloop.http.DefaultGloopResponseHandlerFactory;

import java.util.Arrays;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * The beans of the program.
 */
@Configuration
public class MainConfiguration {

    /**
     * The method is static, so this bean can be made without instantiating the configuration
     * class. The holder keeps the context in a static field for code that Spring does not create.
     */
    @Bean
    public static ApplicationContextHolder applicationContextHolder() {
        return new ApplicationContextHolder();
    }

    @Bean
    public PackageManager packageManager() {
        return new PackageManager();
    }

    @Bean
    public DefaultEndpointServiceProvider endpointServiceProvider() {
        // The Jabber trigger factory and JabberMethods share the one jabberConnectionManager bean.
        DefaultEndpointServiceProvider provider = new DefaultEndpointServiceProvider(packageManager(),
                Arrays.asList(new SchedulerTriggerFactory(), new JabberTriggerFactory(jabberConnectionManager())));
        // The provider and the package manager refer to each other. The provider got the manager
        // through its constructor, and the manager gets the provider only through this setter,
        // when this bean is created.
        packageManager().setEndpointServiceProvider(provider);
        return provider;
    }

    @Bean
    public DataSourceManager dataSourceManager() {
        return new JdbcDataSourceManager();
    }

    @Bean
    public LoggerMethods loggerMethods() {
        return new LoggerMethods();
    }

    @Bean
    public MessageSource messageSource() {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        // Messages are looked up in resource bundles named messages on the classpath, for example
        // messages.properties.
        messageSource.setBasename("messages");
        return messageSource;
    }

    @Bean
    public IntegrateMethods integrateMethods() {
        return new IntegrateMethods(packageManager(), endpointServiceProvider(), messageSource());
    }

    @Bean
    public JsonMethods jsonMethods() {
        return new JsonMethods();
    }

    @Bean
    public XmlMethods xmlMethods() {
        return new XmlMethods();
    }

    @Bean
    public ESBHttpClient esbHttpClient() {
        return new ESBHttpClient();
    }

    @Bean
    public HttpClientMethods httpClientMethods() {
        return new HttpClientMethods(esbHttpClient());
    }

    @Bean
    public HttpProxyService httpProxyService() {
        return new HttpProxyService();
    }

    @Bean
    public ProxyRequestMethods proxyRequestMethods() {
        return new ProxyRequestMethods(httpProxyService());
    }

    @Bean
    public VelocityEngine velocityEngine() {
        VelocityEngine velocityEngine = new VelocityEngine();
        // init prepares the engine with default settings before any template is merged.
        velocityEngine.init();
        return velocityEngine;
    }

    @Bean
    public VelocityMethods velocityMethods() {
        return new VelocityMethods(velocityEngine());
    }

    @Bean
    public HttpMethods httpMethods() {
        // HttpClientBuilder::create is passed as a factory, so each call of it gives a new
        // builder.
        return new HttpMethods(new DefaultGloopHttpRequestFactory(), new DefaultGloopResponseHandlerFactory(),
                new DefaultGloopHttpContextFactory(), HttpClientBuilder::create);
    }

    @Bean
    public JabberConnectionManager jabberConnectionManager() {
        return new JabberConnectionManager();
    }

    @Bean
    public JabberMethods jabberMethods() {
        return new JabberMethods(jabberConnectionManager());
    }

    @Bean
    public KafkaClientsMethods kafkaClientsMethods() {
        return new KafkaClientsMethods();
    }

    @Bean
    public EmailClient emailClient() {
        return new EmailClient();
    }

    @Bean
    public EmailMethods emailMethods() {
        return new EmailMethods(emailClient());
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
        // Spring stops the broker through destroyMethod when the context closes, including through
        // Main's shutdown hook, so the broker's own hook is turned off.
        broker.setUseShutdownHook(false);
        broker.setDataDirectoryFile(ESBUtils.getHomeFile("data/activemq"));
        return broker;
    }

    @Bean
    public ConnectionFactory jmsConnectionFactory() {
        // With create=false, connecting fails instead of starting a second in-JVM broker. Calling
        // jmsBroker() here makes the broker bean exist first, already started by its initMethod.
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://" + jmsBroker().getBrokerName() + "?create=false");
        // A reply's own connection may not have heard of the request's temporary queue yet: don't judge it by advisories.
        connectionFactory.setWatchTopicAdvisories(false);
        return connectionFactory;
    }

    @Bean
    public JmsPublisher.Factory jmsPublisherFactory() {
        return new JmsPublisher.Factory(jmsConnectionFactory());
    }

    @Bean
    public JmsMethods jmsMethods() {
        return new JmsMethods(jmsPublisherFactory());
    }

    @Bean
    public GroovyMethods groovyMethods() {
        // The list order is the order in which GroovyMethods receives the helpers.
        return new GroovyMethods(packageManager(), endpointServiceProvider(), esbPackage -> esbPackage,
                Arrays.asList(loggerMethods(), integrateMethods(), jsonMethods(), xmlMethods(), httpMethods(), jabberMethods(),
                        emailMethods(), kafkaClientsMethods(), jmsMethods(), httpClientMethods(), proxyRequestMethods(),
                        velocityMethods()));
    }
}
