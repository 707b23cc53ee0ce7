/*
 * Loads a properties set once, at construction, from the URL named by the propertiesUrl entry of
 * the given system properties, then answers lookups from that copy with whitespace trimmed. A
 * missing or blank entry, an unparsable URL, or any failure while opening or reading the stream
 * ends construction with IllegalArgumentException, so a built instance holds a completed load.
 */
package com.bridarix.agent.plugin;

import com.bridarix.agent.PropertiesProvider;
import com.bridarix.impl.util.Preconditions;
import com.bridarix.impl.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SimpleURLPropertiesProvider implements PropertiesProvider {

    private static final String PROPERTIES_URL_PROP = "propertiesUrl";

    private static final Logger logger = Logger.getLogger(SimpleURLPropertiesProvider.class.getName());

    private final Properties properties = new Properties();

    public SimpleURLPropertiesProvider(Properties systemProperties) {
        // The null default sends a missing entry to the blank check below, which throws before any
        // URL is built.
        String urlPath = systemProperties.getProperty(PROPERTIES_URL_PROP, null);
        Preconditions.checkArgument(!StringUtils.isBlank(urlPath), "property [%s] not set", PROPERTIES_URL_PROP);

        logger.log(Level.INFO, "using properties from: {0}", urlPath);
        URL url;
        try {
            url = new URL(urlPath);
        } catch (MalformedURLException e) {
            logger.log(Level.SEVERE, "Invalid URL: " + urlPath, e);
            throw new IllegalArgumentException("Invalid URL" + urlPath, e);
        }
        // Declared outside the try so the finally block can close a stream that opened but then
        // failed during load; it stays null when openStream itself throws.
        InputStream input = null;
        try {
            input = url.openStream();
            properties.load(input);
        } catch (Exception ioe) {
            logger.log(Level.SEVERE, "failed to resolve url", ioe);
            throw new IllegalArgumentException("Failed to load properties", ioe);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "failed to close " + urlPath, e);
                }
            }
        }
    }

    @Override
    public String getProperty(String key) {
        String val = properties.getProperty(key, null);
        // A value read as "5 " comes back as "5", while an absent key still returns null.
        return val != null ? val.trim() : val;
    }

}
