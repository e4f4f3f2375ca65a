package io.toro.integrate.core.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.ext.LoggerWrapper;

/**
 * The logger handed to the program's code and scripts: an SLF4J logger with checks built in.
 */
public class ESBLogger extends LoggerWrapper {

    public ESBLogger(Class<?> clazz) {
        this(LoggerFactory.getLogger(clazz));
    }

    public ESBLogger(Logger logger) {
        super(logger, ESBLogger.class.getName());
    }

    public void debugIfEnabled(String message) {
        if (isDebugEnabled()) {
            debug(message);
        }
    }
}
