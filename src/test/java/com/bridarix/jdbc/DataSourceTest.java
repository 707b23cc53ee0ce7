/*
 * Tests the pooled DataSource against a StandinServer that is started once for the class and
 * closed after all its tests. Each test builds its settings through properties(), which points the
 * URL at the server's broker port, sets the credentials and default schema, and appends extra name
 * and value pairs. The DataSource is opened in try-with-resources, so the pool is closed when each
 * test ends. The tests follow a connection through borrow, return and reuse, connect through a
 * second URL prefix, and exhaust maxActive. They also cover a validation query that fails and the
 * rejection of an unknown prefix.
 */
package com.bridarix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridarix.jdbc.pool.ObjectPoolException;
import com.bridarix.standin.StandinServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pooled DataSource against the stand-in server.
 */
class DataSourceTest {
    private static StandinServer server;

    @BeforeAll
    static void start() throws Exception {
        // One server serves every test in the class. URLs take the port from getBrokerPort, so no
        // port number is fixed in the test.
        server = new StandinServer(0, 0, List.of("test"), Map.of("dba", "secret"));
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * settings must come in name, value pairs, so its length has to be even. Later pairs overwrite
     * the defaults set above.
     */
    private static Properties properties(String prefix, String... settings) {
        Properties properties = new Properties();
        properties.setProperty("url", prefix + "//127.0.0.1:" + server.getBrokerPort() + "/test");
        properties.setProperty("user", "dba");
        properties.setProperty("password", "secret");
        properties.setProperty("defaultSchema", "pool");
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return properties;
    }

    @Test
    void connectionsAreBorrowedReturnedAndReused() throws Exception {
        try (DataSource dataSource = new DataSource(properties("jdbc:com.bridarix:", "initialSize", "1",
                "defaultAutoCommit", "false"))) {
            // initialSize 1 opens one idle connection before any borrow. The counts then move from
            // 1 idle, to 1 active and 0 idle after the borrow, and back to 1 idle after close.
            assertEquals(1, dataSource.getPoolIdleConnectionSize());
            Connection first = dataSource.getConnection("dba", "secret");
            assertEquals(1, dataSource.getPoolActiveConnectionSize());
            assertEquals(0, dataSource.getPoolIdleConnectionSize());
            // defaultAutoCommit false is applied to the connection handed out.
            assertFalse(first.getAutoCommit());

            Statement statement = first.createStatement();
            // The statement reports the very object the pool handed out, not some other connection
            // object, and the result set below likewise reports its own statement.
            assertSame(first, statement.getConnection());
            statement.executeUpdate("create table pooled (n int)");
            PreparedStatement insert = first.prepareStatement("insert into pooled (n) values (?)");
            insert.setInt(1, 7);
            assertEquals(1, insert.executeUpdate());
            first.commit();
            ResultSet resultSet = statement.executeQuery("select n from pooled");
            assertSame(statement, resultSet.getStatement());
            assertTrue(resultSet.next());
            assertEquals(7, resultSet.getInt(1));
            // Closing the handle returns the connection to the pool. The handle itself then
            // reports closed and refuses new statements.
            first.close();
            assertTrue(first.isClosed());
            assertThrows(SQLException.class, () -> first.createStatement());
            // The counts show the connection went back to idle rather than being discarded.
            assertEquals(0, dataSource.getPoolActiveConnectionSize());
            assertEquals(1, dataSource.getPoolIdleConnectionSize());

            Connection second = dataSource.getConnection("dba", "secret");
            // The second borrow gets the one idle connection back, which connectionsAreIdentical
            // confirms against the closed first handle.
            assertTrue(DataSource.connectionsAreIdentical(first, second));
            second.close();
        }
    }

    @Test
    void hibernatePrefixConnectsThroughItsDriver() throws Exception {
        // initialSize 0 opens nothing up front. The no-argument getConnection takes its
        // credentials from the properties, since none are passed here.
        try (DataSource dataSource = new DataSource(properties("jdbc:com.bridarix.hib:", "initialSize", "0"))) {
            Connection connection = dataSource.getConnection();
            ResultSet resultSet = connection.createStatement().executeQuery("select 1 + 1");
            assertTrue(resultSet.next());
            assertEquals(2, resultSet.getInt(1));
            connection.close();
        }
    }

    @Test
    void maxActiveReachedWaitsMaxWaitThenFails() throws Exception {
        // maxActive 1 allows a single borrowed connection, and maxWait 200 bounds how long a
        // further borrow waits, in milliseconds.
        try (DataSource dataSource = new DataSource(properties("jdbc:com.bridarix:", "initialSize", "0",
                "maxActive", "1", "maxWait", "200"))) {
            Connection connection = dataSource.getConnection();
            long start = System.nanoTime();
            SQLException e = assertThrows(SQLException.class, () -> dataSource.getConnection());
            // The 190 ms floor leaves 10 ms of slack against timer granularity while still proving
            // the borrow waited rather than failing at once.
            assertTrue(System.nanoTime() - start >= 190_000_000L);
            // The SQLException carries the pool's ObjectPoolException as its cause.
            assertInstanceOf(ObjectPoolException.class, e.getCause());
            connection.close();
            // Once the first connection is returned, a borrow succeeds again, so the failed wait
            // left the pool usable.
            dataSource.getConnection().close();
        }
    }

    @Test
    void failingValidationQueryReplacesTheConnection() throws Exception {
        StringWriter log = new StringWriter();
        // testOnBorrow runs validationQuery on each borrow, and this query names a table that does
        // not exist, so validating the initial connection fails. The logger is limited to WARN,
        // formats lines as level and message, and writes into log.
        Properties properties = properties("jdbc:com.bridarix:", "initialSize", "1", "testOnBorrow", "true",
                "validationQuery", "select * from no_such_table", "standardLogger.level", "WARN",
                "standardLogger.pattern", "%level %message");
        // put rather than setProperty, because the value is a PrintWriter and setProperty only
        // takes strings.
        properties.put("standardLogger.logWriter", new PrintWriter(log));
        try (DataSource dataSource = new DataSource(properties)) {
            Connection connection = dataSource.getConnection();
            // The borrow still succeeds and leaves one active connection, even though the pooled
            // one failed validation.
            assertEquals(1, dataSource.getPoolActiveConnectionSize());
            // The warning names the failing query, so the log text is the only place the failure
            // shows.
            assertTrue(log.toString().contains("failed validation query 'select * from no_such_table'"),
                    log.toString());
            connection.close();
        }
        // testOnBorrow with no validationQuery is refused when the DataSource is built.
        assertThrows(IllegalArgumentException.class, () -> new DataSource(properties("jdbc:com.bridarix:",
                "testOnBorrow", "true")));
    }

    @Test
    void unknownUrlPrefixIsRejected() {
        // The message repeats the whole URL, prefix and broker port included.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new DataSource(properties("jdbc:other:")));
        assertEquals("No driver found which accepts jdbc:other://127.0.0.1:" + server.getBrokerPort()
                + "/test connection url", e.getMessage());
    }
}
