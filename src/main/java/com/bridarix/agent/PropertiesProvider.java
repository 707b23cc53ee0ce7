package com.bridarix.agent;

/**
 * A source of configuration properties.
 */
public interface PropertiesProvider {

    /**
     * @return the value of the property, or null if it is not set
     */
    String getProperty(String key);
}
