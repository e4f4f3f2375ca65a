package io.toro.integrate.context;

import java.util.Optional;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Keeps the application context for code that Spring doesn't create, such as scripts.
 */
public class ApplicationContextHolder implements ApplicationContextAware {

    private static ApplicationContext context;

    public static Optional<ApplicationContext> context() {
        return Optional.ofNullable(context);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }
}
