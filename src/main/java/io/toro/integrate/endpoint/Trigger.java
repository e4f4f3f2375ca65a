package io.toro.integrate.endpoint;

/**
 * What an endpoint runs when it fires.
 */
@FunctionalInterface
public interface Trigger<T> {

    T fire(Context context);
}
