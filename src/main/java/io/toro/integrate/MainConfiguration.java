package io.toro.integrate;

import io.toro.integrate.context.ApplicationContextHolder;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.http.ESBHttpClient;
import io.toro.integrate.core.http.HttpProxyService;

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
    public ESBHttpClient esbHttpClient() {
        return new ESBHttpClient();
    }

    @Bean
    public HttpClientMethods httpClientMethods(ESBHttpClient esbHttpClient) {
        return new HttpClientMethods(esbHttpClient);
    }

    @Bean
    public HttpProxyService httpProxyService() {
        return new HttpProxyService();
    }

    @Bean
    public ProxyRequestMethods proxyRequestMethods(HttpProxyService httpProxyService) {
        return new ProxyRequestMethods(httpProxyService);
    }
}
