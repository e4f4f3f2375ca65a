package io.toro.integrate.core.ipackage;

/**
 * A package as scripts see it.
 */
public interface Package {

    enum Status {
        STOPPED,
        PENDING_START,
        STARTED,
        STARTED_WITH_ERROR,
        ERROR
    }
}
