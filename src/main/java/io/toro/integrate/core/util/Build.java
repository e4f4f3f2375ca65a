package io.toro.integrate.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class is responsible for knowing the server name, version,
 * build timestamp of the server.
 * 
 */
public final class Build {
    private Build() {
        throw new AssertionError("Not implemented");
    }

    /**
     * Returns a very short description of the server on which TORO Integrate is running
     * @return - Server description
     */
    public static String getServerDescription() {
        return getName() + "/" + VERSION + " (build " + getTimestamp() + ")";
    }

    /**
     * Returns build name for TORO Integrate Application
     * @return - Build name 
     */
    public static String getName() {
        return "TORO Integrate";
    }

    /**
     * Returns build version for TORO Integrate Application
     * @return - Build version
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Returns build timestamp for TORO Integrate Application
     * @return - Build timestamp
     */
    public static String getTimestamp() {
        return TIMESTAMP;
    }

    /**
     * Returns build number for TORO Integrate Application
     * @return - Build number
     */
    public static String getNumber() {
        return NUMBER;
    }

    private static final String VERSION;
    private static final String TIMESTAMP;
    private static final String NUMBER;

    static {
        String version = null;
        String timestamp = "";
        String buildNumber = null;
        final Properties properties = new Properties();
        try (final InputStream is = Build.class.getResourceAsStream("/build-io.toro.integrate.properties")) {
            if (is != null) {
                properties.load(is);
                version = properties.getProperty("version");
                timestamp = properties.getProperty("timestamp");
                buildNumber = properties.getProperty("buildNumber");
            }
        } catch (final IOException ignored) {
        }

        if (version == null) {
            final Package thePackage = Build.class.getPackage();
            if (thePackage != null) {
                version = thePackage.getImplementationVersion();
                if (version == null) {
                    // fall back to the specification version
                    version = thePackage.getSpecificationVersion();
                }
            }
        }
        if (version == null) {
            version = "???";
        }
        if (buildNumber == null) {
            buildNumber = "0";
        }

        // Assign the fields
        VERSION = version;
        TIMESTAMP = timestamp;
        NUMBER = buildNumber;

    }
}
