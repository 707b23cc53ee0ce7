package com.bridarix.jdbc;

import com.bridarix.jdbc.logger.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Quiet closes for the pool: a failure is logged or dropped, never thrown.
 */
public class RemSQLUtils {

    /**
     * A null argument is ignored. Only SQLException is caught; a runtime exception from close
     * still propagates.
     */
    public static void close(RemConnection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // the connection is being discarded
            }
        }
    }

    public static void close(RemStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                // the statement is being discarded
            }
        }
    }

    public static void close(ResultSet resultSet, Logger logger) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                // With a null logger the failure is dropped silently.
                if (logger != null) {
                    logger.warn("Failure while closing result set", e);
                }
            }
        }
    }
}
