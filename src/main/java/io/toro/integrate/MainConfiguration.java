package io.toro.integrate;

import io.toro.integrate.context.ApplicationContextHolder;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.database.DataSourceManager;
import io.toro.integrate.database.JdbcDataSourceManager;
import io.toro.integrate.endpoint.DefaultEndpointServiceProvider;
import io.toro.integrate.endpoint.SchedulerTriggerFactory;

import java.util.Arrays;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;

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
    public DefaultEndpointServiceProvider endpointServiceProvider() {
        DefaultEndpointServiceProvider provider = new DefaultEndpointServiceProvider(packageManager(),
                Arrays.asList(new SchedulerTriggerFactory()));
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
    public GroovyMethods groovyMethods() {
        return new GroovyMethods(packageManager(), endpointServiceProvider(), esbPackage -> esbPackage,
                Arrays.asList(loggerMethods(), integrateMethods(), jsonMethods(), xmlMethods()));
    }
}
