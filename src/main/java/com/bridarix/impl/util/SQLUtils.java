/*
 * Static JDBC helpers: close methods for result sets, statements and connections that accept null,
 * a count of remaining rows, and lists of column names, labels and metadata. The close overloads
 * without a flag print failures. The quiet ones swallow them, and none of them throw.
 */
package com.bridarix.impl.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class SQLUtils {

    public static void close(ResultSet resultSet) {
        close(resultSet, false);
    }

    /**
     * A null argument is ignored. An SQLException from close never propagates; its stack trace
     * goes to standard error only when quiet is false.
     */
    public static void close(ResultSet resultSet, boolean quiet) {
        if(resultSet != null) {
            try {
                resultSet.close();
            } catch(SQLException e) {
                if (!quiet) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void close(Statement statement) {
        close(statement, false);
    }

    public static void close(Statement statement, boolean quiet) {
        if(statement != null) {
            try {
                statement.close();
            } catch(SQLException e) {
                if (!quiet) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void close(Connection connection) {
        close(connection, false);
    }

    public static void close(Connection connection, boolean quiet) {
        if(connection != null) {
            try {
                connection.close();
            } catch(SQLException e) {
                if (!quiet) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Counts rows by moving the cursor to the end, so rows already read are not counted and the
     * rows cannot be read again. Null gives 0, and the result set is left open.
     */
    public static int drainResultSet(ResultSet resultSet) throws SQLException {
        int rows = 0;
        if (resultSet != null) {
            while (resultSet.next()) {
                rows ++;
            }
        }
        return rows;
    }

    /**
     * JDBC column indexes start at 1, hence i + 1. The list order matches the column order.
     */
    public static List<String> getColumnNames(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<String> columns = new ArrayList<String>(metaData.getColumnCount());

        for(int i = 0; i < metaData.getColumnCount(); i++) {
            columns.add(metaData.getColumnName(i + 1));
        }

        return columns;
    }

    /**
     * A label is the title given by an SQL AS clause where there is one, so "SELECT id AS key"
     * gives "key".
     */
    public static List<String> getColumnLabels(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        List<String> columns = new ArrayList<String>(metaData.getColumnCount());

        for(int i = 0; i < metaData.getColumnCount(); i++) {
            columns.add(metaData.getColumnLabel(i + 1));
        }

        return columns;
    }

    public static List<String> dumpMetaData(ResultSet resultSet) throws SQLException {
        List<String> results = new ArrayList<String>();
        ResultSetMetaData metaData = resultSet.getMetaData();

        for(int i = 1; i <= metaData.getColumnCount(); i++) {
            // MessageFormat groups numbers for the default locale, so a display size of 1000
            // prints as "1,000" in an English locale.
            String column = MessageFormat.format("Name {0}, type {1}/{2}, size {3}, precision {4}, scale {5}",
                 metaData.getColumnLabel(i), metaData.getColumnType(i), metaData.getColumnTypeName(i),
                 metaData.getColumnDisplaySize(i), metaData.getPrecision(i), metaData.getScale(i));
            results.add(column);
        }

        return results;
    }
}
