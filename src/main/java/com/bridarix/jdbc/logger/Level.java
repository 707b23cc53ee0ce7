package com.bridarix.jdbc.logger;

/**
 * Logging levels, from the least to the most verbose.
 *
 */
public enum Level {
    /**
     * Order matters: StandardLogger.isLevelEnabled compares levels by declaration order.
     */
    ERROR, WARN, INFO, DEBUG, TRACE
}
