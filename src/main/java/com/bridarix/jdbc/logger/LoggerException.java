package com.bridarix.jdbc.logger;

/**
 * Thrown when the logger can't be configured from its properties.
 *
 */
public class LoggerException extends RuntimeException {

    public LoggerException(String message) {
        super(message);
    }

    /**
     * Wraps a configuration failure and keeps it as the cause.
     */
    public LoggerException(Throwable cause) {
        super(cause);
    }
}
