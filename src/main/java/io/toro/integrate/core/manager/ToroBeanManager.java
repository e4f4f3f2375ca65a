package io.toro.integrate.core.manager;

import org.springframework.context.ApplicationContext;

/**
 * Looks beans up by name for code that Spring doesn't create; bound in JNDI at
 * {@code java:comp/env/esb/beanLookup}.
 */
public class ToroBeanManager {

    private final ApplicationContext context;

    public ToroBeanManager(ApplicationContext context) {
        this.context = context;
    }

    public Object getBean(String name) {
        return context.getBean(name);
    }
}
