package io.toro.integrate.core.exception.esbpackage;

import java.util.Locale;

import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Thrown when no package has the name asked for; its text comes from {@code messages.properties}.
 */
public class PackageNotFoundException extends IntegratePackageException {

    private static final ResourceBundleMessageSource MESSAGES = new ResourceBundleMessageSource();

    static {
        MESSAGES.setBasename("messages");
        MESSAGES.setDefaultEncoding("UTF-8");
    }

    public PackageNotFoundException(MessageSourceResolvable message) {
        super(MESSAGES.getMessage(message, Locale.getDefault()));
    }
}
