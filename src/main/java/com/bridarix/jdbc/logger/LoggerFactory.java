package com.bridarix.jdbc.logger;

/**
 * Factory of the {@link Logger} handed out by {@link LoggerManager}.
 *
 */
public interface LoggerFactory {

    Logger getLogger();
}
