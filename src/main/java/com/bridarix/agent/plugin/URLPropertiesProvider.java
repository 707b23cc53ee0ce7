/*
 * Fills a properties set at construction from one of two sources: the URL in the propertiesUrl
 * system property when that is set, otherwise default.properties in an etc directory under the
 * parent of the directory that Env.getContainingDirectory returns for Env.class. When neither
 * source is found the set stays empty and every lookup returns null instead of failing. Values are
 * returned as stored, untrimmed.
 */
package com.bridarix.agent.plugin;

import com.bridarix.agent.PropertiesProvider;
import com.bridarix.impl.util.Env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class URLPropertiesProvider implements PropertiesProvider {

    private static final Logger logger = Logger.getLogger(URLPropertiesProvider.class.getName());

    private final Properties properties = new Properties();

    public URLPropertiesProvider(Properties systemProperties) {
        // Only null selects the file fallback; an empty string goes to new URL and fails there.
        String urlPath = systemProperties.getProperty("propertiesUrl", null);

        InputStream input = null;
        if (urlPath != null) {
            try {
                URL url = new URL(urlPath);
                input = url.openStream();
            } catch (IOException ioe) {
                logger.log(Level.SEVERE, "failed to resolve url", ioe);
                throw new IllegalArgumentException("Invalid URL", ioe);
            }

            if (logger.isLoggable(Level.INFO)) {
                logger.info("using properties from: " + urlPath);
            }
        } else {
            // getParentFile returns null when the containing directory has no parent, which skips
            // the fallback and leaves input null.
            File rootDir = Env.getContainingDirectory(Env.class).getParentFile();

            if (rootDir != null) {
                File etcDir = new File(rootDir, "etc");

                if (etcDir.exists() &&
                        etcDir.isDirectory() &&
                        etcDir.canRead()) {

                    File defaultProperties = new File(etcDir, "default.properties");
                    if (defaultProperties.exists() &&
                            defaultProperties.canRead()) {


                        try {
                            input = new FileInputStream(defaultProperties);
                        } catch (FileNotFoundException fnfe) {
                            // A file that passed the checks above but still cannot be opened ends
                            // construction here.
                            throw new IllegalStateException("No default file");
                        }

                        if (logger.isLoggable(Level.INFO)) {
                            logger.info("using default properties file: " +
                                    defaultProperties.getPath());
                        }
                    }
                }
            }
        }

        // No source was found, so the provider stays usable with an empty set.
        if (input == null) {
            logger.config("no source of backing properties is available");
            return;
        }

        try {
            // The inner finally closes the stream whether or not load succeeds; an IOException
            // from either step becomes IllegalArgumentException.
            try {
                properties.load(input);
            } finally {
                input.close();
            }
        } catch (IOException ioe) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "failed to load properties", ioe);
            }
            throw new IllegalArgumentException("Failed to load properties", ioe);

        }
    }

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key, null);
    }
}
