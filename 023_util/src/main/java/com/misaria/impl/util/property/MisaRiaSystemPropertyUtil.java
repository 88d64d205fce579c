package com.misaria.impl.util.property;

import java.util.Properties;

/**
 * Util class used for managing jvm system properties
 */
public class MisaRiaSystemPropertyUtil {

    /**
     * constructs fully disabled instance of MisaRiaSystemPropertyUtil for protection against
     * initiating
     */
    private MisaRiaSystemPropertyUtil() {

    }

    /**
     * sets system property with name and value as parameter
     * specified
     *
     * @param name  name of property
     * @param value value of property
     */
    public static void setProperty(String name, String value) {
        // The JVM rejects a null name or value and an empty name with an exception.
        System.setProperty(name, value);
    }

    /**
     * gets system property with specified name
     * as parameter
     *
     * @param name name which identifies system property to extract
     * @return property value
     */
    public static String getProperty(String name) {
        return System.getProperty(name);
    }

    /**
     * sets complete system properties instead
     * replacing all previously defined properties
     *
     * @param properties new system properties to set
     */
    public static void setProperties(Properties properties) {
        // Replaces the whole set at once; passing null makes the JVM forget the current set and
        // reinitialise it.
        System.setProperties(properties);
    }

    /**
     * returns all system properties
     *
     * @return all defined system properties
     */
    public static Properties getProperties() {
        // Returns the JVM's current properties object, so changes made to it affect later lookups.
        return System.getProperties();
    }

}
