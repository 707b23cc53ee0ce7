/*
 * Builds StandardLogger instances that share one level, Format and writer read from properties by
 * init, and caches them by name. createLogger copies these settings into each logger when it is
 * first requested. Loggers already cached therefore keep their earlier settings after a later init
 * call.
 */
package com.bridarix.jdbc.logger;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Factory used to create {@link StandardLogger}.
 *
 */
public class StandardLoggerFactory implements LoggerFactory {

    private Level level = StandardLogger.LEVEL_DEFAULT;

    private StandardLogger.Format format = StandardLogger.FORMAT_DEFAULT;

    private PrintWriter logWriter;

    private Map<String, Logger> loggers = new HashMap<String, Logger>();

    public void init(Properties properties) throws LoggerException {
        // Initialize logging level
        String value = properties.getProperty("standardLogger.level");
        try {
            // Enum.valueOf requires the exact constant name, case included; an absent property
            // gives the default level.
            level = value != null ? Enum.valueOf(Level.class, value) : StandardLogger.LEVEL_DEFAULT;
        } catch (IllegalArgumentException exception) {
            throw new LoggerException(String.format("Standard logger level %s is invalid", value));
        }

        // Initialize format pattern
        String pattern = properties.getProperty("standardLogger.pattern",
                StandardLogger.PATTERN_DEFAULT);
        // A bad pattern propagates as IllegalArgumentException from the parser rather than as
        // LoggerException.
        format = StandardLogger.FormatParser.getInstance().parsePattern(pattern);

        // Initialize log writer
        Object logWriterObject = properties.get("standardLogger.logWriter");
        PrintWriter logWriter = null;
        // The value is read with get rather than getProperty because it may be a PrintWriter
        // object, not only a String.
        if (logWriterObject instanceof PrintWriter) {
            logWriter = (PrintWriter) logWriterObject;
        } else if (logWriterObject instanceof String) {
            try {
                // A String is taken as a file name; PrintWriter(String) creates the file or
                // truncates an existing one.
                logWriter = new PrintWriter((String) logWriterObject);
            } catch (FileNotFoundException exception) {
                throw new LoggerException(exception);
            }
        }
        // Any other type, or no entry, leaves the writer null, so loggers fall back to
        // DriverManager's writer.
        this.logWriter = logWriter;
    }

    public Logger getLogger() {
        return getLogger("com.bridarix.jdbc");
    }

    /**
     * Get or create the logger with the specified name
     *
     * @param loggerName logger name
     * @return {@link Logger}
     */
    public Logger getLogger(String loggerName) {
        // The same name always returns the cached instance once it exists.
        Logger logger = loggers.get(loggerName);
        if (logger == null) {
            loggers.put(loggerName, logger = createLogger(loggerName));
        }
        return logger;
    }

    protected Logger createLogger(String loggerName) {
        StandardLogger logger = new StandardLogger(loggerName);
        logger.setFormat(format);
        logger.setLevel(level);
        logger.setLogWriter(logWriter);
        return logger;
    }
}
