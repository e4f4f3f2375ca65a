package io.toro.integrate.core.util;

import io.toro.integrate.core.exception.PropertiesConfigurationException;
import io.toro.integrate.properties.utils.Strings;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesManager
{
    public static final String SYSTEM_PROPERTIES_FILE_NAME = "toro-integrate.properties";

    private static boolean initialised = false;

    private static Logger logger = LoggerFactory.getLogger (PropertiesManager.class);

    private static TOROProperties toroProperties;

    /**
     * Writes properties to outputstream
     * 
     * @param outputStream
     */
    public static void writeTo(OutputStream outputStream) {
      toroProperties.writeTo(outputStream);
    }

    public static String deleteProperty (String key) {
        checkPropertiesManagerInitialised ();
        return toroProperties.remove (key);
    }

    /**
     * get an integer property. This defaults to 0.
     *
     * @param key
     * @return 0 if the key does not exist.
     */
    public static int getIntProperty (String key) {
        return getIntProperty (key, 0);
    }

    /**
     * get an integer property. This accepts a default.
     *
     * @param key
     * @param returnIfParseError
     * @return defaultVal if the key does not exist. warns if the parsing fail (invalid integer format).
     */
    public static int getIntProperty (String key, int returnIfParseError) {
        String value = PropertiesManager.getProperty (key);
        if (StringUtils.isEmpty (value)) {
            return returnIfParseError;
        }
        try {
            return Integer.parseInt (value);
        }
        catch (NumberFormatException e) {
            logger.warn (String.format (
                    "Property key [%s] not a valid integer property, Returning default value [%s]",
                    key,
                    returnIfParseError));
            return returnIfParseError;
        }
    }

    public static Properties getProperties () {
        Properties properties = new Properties ();
        if (toroProperties != null) {
            try (InputStream is = new ByteArrayInputStream (toroProperties.toString ().getBytes ())) {
                properties.load (is);
            }
            catch (IOException e) {
                throw new PropertiesConfigurationException (e);
            }
        }
        return properties;
    }

    /**
     * get a property
     *
     * @param key
     * @return property value
     */
    public static String getProperty (String key) {
        return getProperty(key, null);
    }

    /**
     * get a property
     *
     * @param key
     * @param defaultValue - the default value if key isn't present, null will return if nothing provided
     * @return property value - the default value if key isn't present
     */
    public static String getProperty (String key, String defaultValue) {
        checkPropertiesManagerInitialised ();
        return toroProperties.getOrDefault(key, defaultValue);
    }

    /**
     * Get the properties with multiple values (i.e. comma separated) on an array.
     * @param key
     * @return array of values
     */
    public static String[] getStringArray (String key) {
        return getStringArray(key, null);
    }

    /**
     * Get the properties with multiple values (i.e. comma separated) on an array.
     * @param key
     * @param defaultValue
     * @return the default value stored in a new array
     */
    public static String[] getStringArray (String key, String[] defaultValue) {
        checkPropertiesManagerInitialised ();
        return toroProperties.getStringArray(key, defaultValue);
    }

    /**
     * initialise the properties manager
     *
     * @return <code>True</code> if initialisation was successful.
     */
    public static boolean initialise () throws IOException
    {
        String home, overrideVal;

        if (!initialised) {
            logger.debug ("Loading properties file");

            // check if toro-integrate.properties exist
            home = System.getProperty ("toroesb.home");
            Path mainProperties = Paths.get (home, "conf", SYSTEM_PROPERTIES_FILE_NAME);

            // If the properties are not exists or readable / writable, throw exception
            if (!Files.exists (mainProperties)) {
                throw new FileNotFoundException (
                        String.format ("Main properties [%s] not found.", mainProperties));
            }

            if (!Files.isWritable (mainProperties)) {
                throw new SecurityException (
                        String.format (
                                "Permission denied. Insufficient permission to write on main properties file [%s]",
                                mainProperties.toAbsolutePath ()));
            }
            if (!Files.isReadable (mainProperties)) {
                throw new SecurityException (
                        String.format (
                                "Permission denied. Insufficient permission to read main properties file [%s]",
                                mainProperties.toAbsolutePath ()));
            }

            // check if override properties exist
            overrideVal = System.getProperty ("integrate.override.properties");

            if (Strings.isNullOrEmpty (overrideVal)) {
                overrideVal = System.getProperty ("esb.override.properties");
            }
            if (Strings.isNullOrEmpty (overrideVal)) {
                overrideVal = "override.properties";
            }

            if (!overrideVal.endsWith (".properties")) {
                throw new IOException (
                        "Override properties invalid file extension. Extension must end with 'properties'");
            }

            // check if override properties exists in /conf folder first.
            logger.debug ("Finding override properties file: " + overrideVal);
            final Path confHome = Paths.get (home, "conf", overrideVal);
            final Path overrideProperties;
            if (overrideVal.startsWith ("/")) {
              // absolute path, used as given
              overrideProperties = Paths.get (overrideVal);
            }
            else if (Files.exists (confHome)) {
              // check within the esb home /conf folder first
              overrideProperties = confHome;
            }
            else {
              // otherwise, fall back to the esb home /data folder
              overrideProperties = Paths.get (home, "data", overrideVal);
            }

            // If the properties is not exist, create it.
            if (!Files.exists (overrideProperties)) {
                logger.debug (
                        String.format (
                                "Override properties file not found. Attempting to create file at [%s]",
                                overrideProperties.toAbsolutePath ()));
                Files.createFile (overrideProperties);
            }

            // If the properties is not writable / readable, throw exception
            if (!Files.isWritable (overrideProperties)) {
                throw new SecurityException (
                        String.format (
                                "Permission denied. Insufficient permission to write on override properties file [%s]",
                                overrideProperties.toAbsolutePath ()));
            }
            if (!Files.isReadable (overrideProperties)) {
                throw new SecurityException (
                        String.format (
                                "Permission denied. Insufficient permission to read override properties file [%s]",
                                overrideProperties.toAbsolutePath ()));
            }

            toroProperties = new TOROProperties (mainProperties, overrideProperties, logger);
            toroProperties.setMainPropertiesMutable (false);

            // check that both property files were loaded
            boolean isMainPropLoaded = toroProperties.isMainPropertiesLoaded ();
            boolean isOverridePropLoaded = toroProperties.isOverridePropertiesLoaded ();

            if (!isMainPropLoaded) {
                logger.error ("Main properties file failed to load.");
                return false;
            }

            if (!isOverridePropLoaded) {
                logger.error (
                        "Fail to initialise override properties. Check TORO Integrate log file to debug");
                return false;
            }

            logger.debug ("Properties file OK. Total Properties loaded: " + toroProperties.size ());

            // Initialise JMS file properties if they are not defined
            String jmsFile = toroProperties.get ("jms.file");
            if (Strings.isNullOrEmpty (jmsFile)) {
                logger.warn ("Your jms.file property isn't configured. Defaulting to local-activemq");
                jmsFile = "local-activemq";
            }

            // Initialise Solr properties if they are not defined
            String solrMode = toroProperties.get ("solr.mode");
            if (Strings.isNullOrEmpty (solrMode)) {
                logger.warn ("Your solr.mode property isn't configured. Defaulting to local");
                solrMode = "local";
            }

            // Initialise JMS properties for object deserialization if they are not defined.
            // The default allows the broker's own safe packages and the program's.
            String jmsWhitelistObject =
                    toroProperties.get ("jms.object.message.allowed.package");
            if (Strings.isNullOrEmpty (jmsWhitelistObject)) {
                logger.warn (
                        "Your jms.object.message.allowed.package property isn't configured. Defaulting to the broker's safe packages and the program's");
                jmsWhitelistObject = "java.lang,javax.security,java.util,org.apache.activemq,org.fusesource.hawtbuf,com.thoughtworks.xstream.mappers,io.toro";
            }

            System.setProperty ("org.apache.activemq.SERIALIZABLE_PACKAGES", jmsWhitelistObject);
            System.setProperty ("jms.file", jmsFile);
            System.setProperty ("solr.mode", solrMode);

            System.setProperty ("groovy.use.classvalue", "true");

            initialised = true;
            return initialised;
        }

        if (!"true".equalsIgnoreCase (System.getProperty ("reloadAllowed", "false"))
                && !"true".equalsIgnoreCase (toroProperties.getOrDefault ("reloadAllowed", "false"))) {
            logger.warn (
                    "Attempt to re-initialise PropertiesManager. To allow re-initialision, please set property 'reloadAllowed' to true");
            return false;
        }
        logger.debug ("Re-initialising Properties");
        initialised = false;
        toroProperties = null;
        initialise ();
        logger.debug ("Re-initialising Properties Complete");
        return initialised;
    }

    private static void checkPropertiesManagerInitialised () {
        if (!initialised) {
            PropertiesConfigurationException ex =
                    new PropertiesConfigurationException (
                            "Attempt to get a property without Properties Manager being initialised. Is TORO Integrate being started up correctly? Please ensure initialise() is called before attempting to retrieve properties");
            logger.error (ex.getMessage ());
            throw ex;
        }
    }

    /**
     * initialisation state
     *
     * @return <code>True</code> if initialisation was successful.
     */
    public static boolean isInitialised () {
        return initialised;
    }

    public static String putProperty (String key, String value) {
        checkPropertiesManagerInitialised ();
        return toroProperties.put (key, value);
    }

    public static void saveProperties (final InputStream inputStream) throws IOException {
      toroProperties.update(inputStream);
    }

    @Deprecated
    public static void saveProperties (final Properties inputProperties) {
      toroProperties.update(inputProperties);
    }

    public static String toString (String comment) {
        checkPropertiesManagerInitialised ();
        return toroProperties.toString (comment);
    }

    public static void refresh ()
    {
        if (toroProperties != null)
        {
            toroProperties.refresh ();
        }
    }

    private PropertiesManager () {}
}
