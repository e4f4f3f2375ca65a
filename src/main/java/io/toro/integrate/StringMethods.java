package io.toro.integrate;

import org.apache.commons.lang3.StringUtils;

/**
 * Null-safe String helpers (those of commons-lang's StringUtils) for the program's code.
 */
public class StringMethods extends StringUtils {
}
