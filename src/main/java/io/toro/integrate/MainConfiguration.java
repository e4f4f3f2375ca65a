package io.toro.integrate;

import io.toro.integrate.context.ApplicationContextHolder;
import io.toro.integrate.core.esbpackage.manager.PackageManager;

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
}
