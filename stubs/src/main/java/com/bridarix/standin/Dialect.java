// Part of the stand-in database server (stubs/), not of the product: a stand-in for the product's database
// engine. This file maps the few parts of the product's SQL dialect that the driver's users send onto H2.
package com.bridarix.standin;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The product's SQL on H2: type STRING in table definitions, dates written M/D/YYYY or M-D-YYYY (in literals
 * and string parameters), and a schema that {@code drop schema ... cascade} empties but leaves in use. NUMBER
 * and SYSTEM.TABLES need no mapping: H2 reads NUMBER as DECFLOAT and the server creates the view.
 */
final class Dialect {
    private static final Pattern TABLE_DDL = Pattern.compile("(?is)\\s*(create|alter)\\s+table\\b.*");
    private static final Pattern STRING_TYPE = Pattern.compile("(?i)\\bstring\\b");
    private static final Pattern DATE = Pattern.compile("(?<=')(\\d{1,2})[/-](\\d{1,2})[/-](\\d{4})(?=[ ']|$)");
    private static final Pattern DROP_SCHEMA = Pattern.compile("(?is)\\s*drop\\s+schema\\s+(\\w+)\\s+cascade\\s*");

    private Dialect() {
    }

    static String sql(String sql) {
        if (TABLE_DDL.matcher(sql).matches()) {
            sql = STRING_TYPE.matcher(sql).replaceAll("varchar");
        }
        return DATE.matcher(sql).replaceAll("$3-$1-$2");
    }

    static Object value(Object value) {
        return value instanceof String ? DATE.matcher("'" + value).replaceFirst("$3-$1-$2").substring(1) : value;
    }

    /**
     * Runs after each statement: recreates the session's schema when the statement dropped it.
     */
    static void executed(Connection connection, String sql) throws SQLException {
        Matcher matcher = DROP_SCHEMA.matcher(sql);
        if (matcher.matches() && matcher.group(1).equalsIgnoreCase(connection.getSchema())) {
            createSchema(connection, matcher.group(1));
        }
    }

    static void createSchema(Connection connection, String schema) throws SQLException {
        String name = schema.toUpperCase();
        try (Statement statement = connection.createStatement()) {
            statement.execute("create schema if not exists \"" + name.replace("\"", "\"\"") + "\"");
        }
        connection.setSchema(name);
    }
}
