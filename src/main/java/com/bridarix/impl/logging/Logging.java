/*
 * Configures java.util.logging at startup from one of three sources. An existing file named by the
 * java.util.logging.config.file property wins, and the setup is then left alone. Otherwise an
 * explicit level string rebuilds the root logger with a single console handler. Failing both, a
 * logging.properties resource is read into the LogManager.
 */
package com.bridarix.impl.logging;

import com.bridarix.impl.util.NuoLogFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * The class is intended to configure the default logger. It currently sets it
 * to use the java util logging
 */
public class Logging {
    private static final String JUL_CONF = "java.util.logging.config.file";

    private static final Logger logger = Logger.getLogger(Logging.class
            .getName());

    private static final Formatter defaultFormatter = new NuoLogFormatter();

    /**
     * Set up the logging module
     */
    public static void setupLogging(String logLevel, Class<?> loadingClass) {
        // an existing java.util.logging config file takes precedence
        boolean requireLogSetup = true;
        String conf = System.getProperty(JUL_CONF);
        if (conf != null) {
            if (new File(conf).exists()) {
                requireLogSetup = false;
                logger.info(String.format("Using %s=%s", JUL_CONF, conf));
            } else {
                System.out.println(String.format(
                        "Ignoring %s=%s, file doesn't exist", JUL_CONF, conf));
            }
        }
        if (requireLogSetup) {
            if (logLevel != null) {
                setLogging(logLevel);
            } else {
                // The leading slash makes the lookup absolute from the classpath root rather than
                // relative to the package of loadingClass.
                final InputStream configStream = loadingClass
                        .getResourceAsStream("/logging.properties");
                // With no resource and no level, nothing is configured and the JVM's default
                // logging stays in effect.
                if (configStream != null) {
                    try {
                        try {
                            LogManager.getLogManager().readConfiguration(
                                    configStream);
                        } finally {
                            // close the input stream
                            configStream.close();
                        }
                    } catch (final IOException e) {
                        // just in case we have an issue, print to stderr and
                        // set up default logging config
                        System.err.println("default logging configured: "
                                + e.getMessage());
                        // Only a failure while reading or closing the resource falls back to INFO
                        // on the console.
                        setLogging("INFO");
                    }
                }
            }
        }
    }
    
    /**
     * Set logging level
     */
    public static void setLogging(String logLevel) {
        if (logLevel != null) {
            // Accepts names such as "FINE" or integer strings. An unknown name throws
            // IllegalArgumentException before the reset, so the existing configuration is kept.
            Level level = Level.parse(logLevel);

            final LogManager logManager = LogManager.getLogManager();
            // Reset removes the handlers from every logger, so the console handler added below is
            // the only one and no message is printed twice.
            logManager.reset();

            final Logger rootLogger = Logger.getLogger("");
            rootLogger.setLevel(level);
            final ConsoleHandler handler = new ConsoleHandler();
            handler.setLevel(level);
            handler.setFormatter(defaultFormatter);
            rootLogger.addHandler(handler);
        }    	
    }
}
