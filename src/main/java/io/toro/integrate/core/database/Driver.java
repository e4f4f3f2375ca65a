package io.toro.integrate.core.database;

import lombok.Value;

/**
 * A JDBC driver found on the class path.
 */
@Value
public class Driver {
    String className;
    int majorVersion;
    int minorVersion;
    boolean jdbcCompliant;
}
