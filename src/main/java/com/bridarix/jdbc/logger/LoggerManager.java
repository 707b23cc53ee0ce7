package com.bridarix.jdbc.logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

/**
 * Creates the {@link LoggerFactory} configured by the logger properties.
 *
 */
public class LoggerManager {

    /**
     * Unmodifiable, so callers of getLoggerProperties cannot change which names isLoggerProperty
     * accepts.
     */
    private static final Collection<String> LOGGER_PROPERTIES = Collections.unmodifiableCollection(
            Arrays.asList("standardLogger.level", "standardLogger.pattern", "standardLogger.logWriter"));

    private final LoggerFactory loggerFactory;

    private LoggerManager(LoggerFactory loggerFactory) {
        this.loggerFactory = loggerFactory;
    }

    /**
     * @return names of the properties which configure the logger
     */
    public static Collection<String> getLoggerProperties() {
        return LOGGER_PROPERTIES;
    }

    public static boolean isLoggerProperty(String property) {
        // Exact, case-sensitive match, so "standardlogger.level" is not a logger property.
        return LOGGER_PROPERTIES.contains(property);
    }

    /**
     * Creates the logger manager whose factory is initialized with the specified properties.
     *
     * @param properties logger properties
     * @return {@link LoggerManager}
     * @throws LoggerException if a property is invalid
     */
    public static LoggerManager getLoggerManager(Properties properties) throws LoggerException {
        StandardLoggerFactory loggerFactory = new StandardLoggerFactory();
        // init runs before the manager is built, so a failure there returns no manager.
        loggerFactory.init(properties);
        return new LoggerManager(loggerFactory);
    }

    public static java.util.logging.Logger getParentLogger() {
        // The package-root name lets java.util.logging loggers under com.bridarix.jdbc inherit
        // from it.
        return java.util.logging.Logger.getLogger("com.bridarix.jdbc");
    }

    public LoggerFactory getLoggerFactory() {
        return loggerFactory;
    }
}
