/*
 * Logging interface the driver writes through: a plain method and a Throwable-taking method for
 * each level from error to trace, with enable checks for warn and trace only.
 */
package com.bridarix.jdbc.logger;

/**
 * Logger used by the driver, the data source and its pools.
 *
 */
public interface Logger {

    boolean isWarnEnabled();

    boolean isTraceEnabled();

    void error(String message);

    void error(String message, Throwable failure);

    void warn(String message);

    void warn(String message, Throwable failure);

    void info(String message);

    void info(String message, Throwable failure);

    void debug(String message);

    void debug(String message, Throwable failure);

    void trace(String message);

    void trace(String message, Throwable failure);
}
