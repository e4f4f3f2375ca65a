package io.toro.integrate.properties.utils;

/**
 * String checks used while reading properties.
 */
public final class Strings {

    private Strings() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
