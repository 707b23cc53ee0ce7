package com.bridarix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridarix.standin.StandinServer;

import java.math.BigDecimal;
import java.net.ServerSocket;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The driver through DriverManager against the stand-in server: connect, statements, prepared statements,
 * generated keys, transactions, result sets, and the errors on the way.
 */
class DriverTest {
  private static StandinServer server;

  @BeforeAll
  static void start() throws Exception {
    server = new StandinServer(0, 0, List.of("test"), Map.of("dba", "secret"));
    server.start();
    // The class is loaded before any connect, so DriverManager can resolve the jdbc:com.bridarix
    // URLs built below.
    Class.forName("com.bridarix.jdbc.Driver");
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  private static Connection connect(String hosts, String database, String... properties) throws SQLException {
    Properties info = new Properties();
    info.put("user", "dba");
    info.put("password", "secret");
    info.put("schema", "drv");
    for (int i = 0; i < properties.length; i += 2) {
      info.put(properties[i], properties[i + 1]);
    }
    return DriverManager.getConnection("jdbc:com.bridarix://" + hosts + "/" + database, info);
  }

  private static Connection connect() throws SQLException {
    return connect("127.0.0.1:" + server.getBrokerPort(), "test");
  }

  /**
   * Each row joins columns 1 to n with commas. getString on a SQL NULL returns null, which
   * StringBuilder appends as the text "null", giving rows such as "2,null,2020-01-02". The result
   * set is closed afterwards, so callers cannot read it again.
   */
  private static List<String> rows(ResultSet resultSet) throws SQLException {
    List<String> rows = new ArrayList<String>();
    while (resultSet.next()) {
      StringBuilder row = new StringBuilder();
      for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
        row.append(i > 1 ? "," : "").append(resultSet.getString(i));
      }
      rows.add(row.toString());
    }
    resultSet.close();
    return rows;
  }

  @Test
  void connectsThroughBrokersInTurnOrDirectWithoutCipher() throws Exception {
    // The port is bound and released at once, so nothing listens on it and the first host in the
    // list refuses the connection.
    int deadPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      deadPort = socket.getLocalPort();
    }
    // The driver tries the listed hosts in order and gets through on the second, the live broker.
    // Schema drv is reported back upper-cased as DRV.
    try (Connection connection = connect("127.0.0.1:" + deadPort + ",127.0.0.1:" + server.getBrokerPort(), "test")) {
      assertEquals("DRV", connection.getSchema());
      assertTrue(connection.getAutoCommit());
    }
    // direct=true targets the engine port instead of the broker, and cipher=None leaves the link
    // unencrypted.
    try (Connection connection = connect("127.0.0.1:" + server.getEnginePort(), "test?direct=true&cipher=None");
        Statement statement = connection.createStatement()) {
      assertEquals(List.of("1"), rows(statement.executeQuery("select 1 from dual")));
    }
  }

  @Test
  void statementsExecuteQueryAndUpdate() throws SQLException {
    try (Connection connection = connect(); Statement statement = connection.createStatement()) {
      // execute returns false for DDL and inserts, which produce no result set, and true for a
      // query.
      assertFalse(statement.execute("create table stmt (n int, s string)"));
      assertEquals(2, statement.executeUpdate("insert into stmt values (1, 'a'), (2, 'b')"));
      assertTrue(statement.execute("select s from stmt order by n"));
      // The update count is -1 while a result set is current. After getMoreResults returns false,
      // no results remain and the count stays -1.
      assertEquals(-1, statement.getUpdateCount());
      assertEquals(List.of("a", "b"), rows(statement.getResultSet()));
      assertFalse(statement.getMoreResults());
      assertEquals(-1, statement.getUpdateCount());
      statement.addBatch("insert into stmt values (3, 'c')");
      statement.addBatch("delete from stmt where n < 3");
      // Batch counts follow the order of addBatch: 1 for the insert, then 2 for the delete of rows
      // n = 1 and n = 2.
      assertArrayEquals(new int[] { 1, 2 }, statement.executeBatch());
      // Only the row added by the batch survives the delete.
      assertEquals(List.of("3,c"), rows(statement.executeQuery("select * from stmt")));
      // The second executeQuery on the same statement closes the result set of the first, so next
      // on replaced throws.
      ResultSet replaced = statement.executeQuery("select n from stmt");
      statement.executeQuery("select s from stmt");
      assertThrows(SQLException.class, replaced::next);
      // The batch list was emptied by the earlier executeBatch, so this batch holds only the
      // insert into a missing table, which surfaces as BatchUpdateException.
      statement.addBatch("insert into missing values (1)");
      assertThrows(BatchUpdateException.class, statement::executeBatch);
      statement.close();
      assertTrue(statement.isClosed());
      // A closed statement refuses further queries.
      assertThrows(SQLException.class, () -> statement.executeQuery("select * from stmt"));
    }
  }

  @Test
  void preparedStatementsTakeParametersAndBatches() throws SQLException {
    try (Connection connection = connect(); Statement statement = connection.createStatement()) {
      statement.execute("create table prep (n int, l bigint, d double, b boolean, s string, dt date, amount number)");
      PreparedStatement insert = connection.prepareStatement("insert into prep values (?, ?, ?, ?, ?, ?, ?)");
      insert.setInt(1, 1);
      // 1L << 40 is 1099511627776, beyond int range; it is read back below to check the bigint
      // round trip.
      insert.setLong(2, 1L << 40);
      insert.setDouble(3, 123.456);
      insert.setBoolean(4, true);
      insert.setString(5, "one");
      // The date column is given a string, which the server converts; the first expected row below
      // shows the stored value in yyyy-mm-dd form.
      insert.setString(6, "4-3-2011");
      // 12.50 is later read back as 12.5, so the trailing zero of the decimal is not kept.
      insert.setBigDecimal(7, new BigDecimal("12.50"));
      assertEquals(1, insert.executeUpdate());
      // clearParameters drops all seven values, so the batched rows carry null in every column not
      // set again, as the null s values below show.
      insert.clearParameters();
      insert.setInt(1, 2);
      insert.setDate(6, Date.valueOf("2020-01-02"));
      insert.addBatch();
      insert.setInt(1, 3);
      // setNull with Types.DATE gives the third row a null date, unlike row 2, which sets one
      // through setDate.
      insert.setNull(6, java.sql.Types.DATE);
      insert.addBatch();
      // Each batched insert reports one row.
      assertArrayEquals(new int[] { 1, 1 }, insert.executeBatch());
      insert.close();

      PreparedStatement query = connection.prepareStatement("select n, s, dt from prep where n >= ? order by n");
      query.setCursorName("c1");
      query.setInt(1, 1);
      assertTrue(query.execute());
      // All three rows satisfy n >= 1 and are ordered by n; null columns print as "null" through
      // rows().
      assertEquals(List.of("1,one,2011-04-03", "2,null,2020-01-02", "3,null,null"), rows(query.getResultSet()));
      // The same prepared statement is run again with a new parameter value and yields only n = 3.
      query.setInt(1, 3);
      ResultSet again = query.executeQuery();
      // The lower-case dt of the query is reported as the label DT.
      assertEquals("DT", again.getMetaData().getColumnLabel(3));
      assertEquals(List.of("3,null,null"), rows(again));
      assertEquals(List.of("1099511627776,123.456,true,12.5"),
          rows(statement.executeQuery("select l, d, b, amount from prep where n = 1")));
    }
  }

  @Test
  void generatedKeysByFlagIndexesAndNames() throws SQLException {
    try (Connection connection = connect(); Statement statement = connection.createStatement()) {
      // pk is an identity column, so each insert takes the next key. The three key requests that
      // follow, by flag, by column index 1 and by column name pk, return 1, 2 and 3 in turn.
      statement.executeUpdate("create table keyed (pk number generated always as identity primary key, n number)");
      statement.execute("insert into keyed (n) values (10)", Statement.RETURN_GENERATED_KEYS);
      assertEquals(List.of("1"), rows(statement.getGeneratedKeys()));
      statement.execute("insert into keyed (n) values (11)", new int[] { 1 });
      assertEquals(List.of("2"), rows(statement.getGeneratedKeys()));
      assertEquals(1, statement.executeUpdate("insert into keyed (n) values (12)", new String[] { "pk" }));
      assertEquals(List.of("3"), rows(statement.getGeneratedKeys()));
      // With no key request the insert still consumes key 4, but getGeneratedKeys returns an empty
      // result set.
      statement.executeUpdate("insert into keyed (n) values (13)");
      assertFalse(statement.getGeneratedKeys().next());

      PreparedStatement insert = connection.prepareStatement("insert into keyed (n) values (?)",
          Statement.RETURN_GENERATED_KEYS);
      for (int i = 0; i < 3; i++) {
        insert.setInt(1, i);
        insert.addBatch();
      }
      insert.executeBatch();
      // Because key 4 is already taken, the three batched rows get 5, 6 and 7, and all three come
      // back together after executeBatch.
      assertEquals(List.of("5", "6", "7"), rows(insert.getGeneratedKeys()));
      PreparedStatement unkeyed = connection.prepareStatement("insert into keyed (n) values (14)",
          Statement.NO_GENERATED_KEYS);
      unkeyed.executeUpdate();
      // NO_GENERATED_KEYS makes getGeneratedKeys return an EmptyResultSet.
      assertInstanceOf(EmptyResultSet.class, unkeyed.getGeneratedKeys());
    }
  }

  @Test
  void transactionsCommitRollBackAndKeepSavepoints() throws SQLException {
    try (Connection connection = connect(); Statement statement = connection.createStatement()) {
      statement.execute("create table tx (n int)");
      // With auto-commit off, 1 is committed, 2 is rolled back, and 4 is undone by rolling back to
      // sp. That leaves 1 and 3, which become visible once auto-commit is switched back on.
      connection.setAutoCommit(false);
      assertFalse(connection.getAutoCommit());
      statement.executeUpdate("insert into tx values (1)");
      connection.commit();
      statement.executeUpdate("insert into tx values (2)");
      connection.rollback();
      statement.executeUpdate("insert into tx values (3)");
      Savepoint savepoint = connection.setSavepoint("sp");
      assertEquals("sp", savepoint.getSavepointName());
      statement.executeUpdate("insert into tx values (4)");
      connection.rollback(savepoint);
      // An unnamed savepoint is created and released at once, after which rolling back to it
      // throws.
      Savepoint released = connection.setSavepoint();
      connection.releaseSavepoint(released);
      assertThrows(SQLException.class, () -> connection.rollback(released));
      connection.setAutoCommit(true);
      assertEquals(List.of("1", "3"), rows(statement.executeQuery("select n from tx order by n")));

      connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
      assertEquals(Connection.TRANSACTION_SERIALIZABLE, connection.getTransactionIsolation());
      // TRANSACTION_WRITE_COMMITTED from the driver's TransactionIsolation is reported back as the
      // standard TRANSACTION_READ_COMMITTED.
      connection.setTransactionIsolation(TransactionIsolation.TRANSACTION_WRITE_COMMITTED);
      assertEquals(Connection.TRANSACTION_READ_COMMITTED, connection.getTransactionIsolation());
      // The read-only flag can be toggled and read back both ways.
      connection.setReadOnly(true);
      assertTrue(connection.isReadOnly());
      connection.setReadOnly(false);
      assertFalse(connection.isReadOnly());
    }
  }

  @Test
  void resultSetsReadEveryTypeAndTheirMetaData() throws SQLException {
    try (Connection connection = connect(); Statement statement = connection.createStatement()) {
      statement.execute("create table typed (i int not null, l bigint, d double, s string, b boolean, dt date,"
          + " ts timestamp, t time, bin varbinary, dec number, nothing int)");
      statement.execute("insert into typed values (7, 8000000000, 2.5, 'x', true, '3/20/2011',"
          + " '3/20/2011 13:04:00.123', '13:04:05', X'0102', 1.25, null)");
      // The alias puts i first as NUMBER, so the typed.* columns shift by one: i is column 2, l
      // column 3, and so on through nothing at column 12.
      ResultSet resultSet = statement.executeQuery("select i as number, typed.* from typed");
      assertTrue(resultSet.next());
      // The result set is forward-only, so previous throws even on the first row.
      assertThrows(SQLException.class, resultSet::previous);
      // Lookup by label ignores case: number finds the column labelled NUMBER.
      assertEquals(7, resultSet.getInt("number"));
      assertEquals(8000000000L, resultSet.getLong(3));
      assertEquals(2.5, resultSet.getDouble(4));
      assertEquals("x", resultSet.getString("S"));
      assertTrue(resultSet.getBoolean(6));
      assertEquals(Date.valueOf("2011-03-20"), resultSet.getDate(7));
      assertEquals(Timestamp.valueOf("2011-03-20 13:04:00.123"), resultSet.getTimestamp(8));
      assertEquals(Time.valueOf("13:04:05"), resultSet.getTime(9));
      assertArrayEquals(new byte[] { 1, 2 }, resultSet.getBytes(10));
      assertEquals(new BigDecimal("1.25"), resultSet.getBigDecimal(11));
      assertFalse(resultSet.wasNull());
      // wasNull describes only the last read. It is false after the decimal, and true after the
      // null int, which reads as 0 through getInt and as null through getString.
      assertEquals(0, resultSet.getInt(12));
      assertTrue(resultSet.wasNull());
      assertNull(resultSet.getString(12));

      ResultSetMetaData metaData = resultSet.getMetaData();
      assertEquals(12, metaData.getColumnCount());
      // The label is the alias NUMBER, while the name is the underlying column I.
      assertEquals("NUMBER", metaData.getColumnLabel(1));
      assertEquals("I", metaData.getColumnName(1));
      assertEquals(java.sql.Types.INTEGER, metaData.getColumnType(1));
      assertEquals("TYPED", metaData.getTableName(2));
      // i, declared not null, reports columnNoNulls; l has no constraint and reports
      // columnNullable.
      assertEquals(ResultSetMetaData.columnNoNulls, metaData.isNullable(2));
      assertEquals(ResultSetMetaData.columnNullable, metaData.isNullable(3));
      // The string column s is reported with the type name CHARACTER VARYING.
      assertEquals("CHARACTER VARYING", metaData.getColumnTypeName(5));
      assertFalse(resultSet.next());
      resultSet.close();
      // Once the result set is closed, reading from it throws.
      assertThrows(SQLException.class, () -> resultSet.getInt(1));

      // more rows than one reply holds, so the driver fetches the rest; maxRows cuts them short
      statement.execute("create table many as select x from system_range(1, 250)");
      assertEquals(250, rows(statement.executeQuery("select x from many")).size());
      // setMaxRows applies to later queries on this statement and cuts the 250 rows down to 120.
      statement.setMaxRows(120);
      assertEquals(120, rows(statement.executeQuery("select x from many")).size());
    }
  }

  @Test
  void loginFailures() {
    // Both login failures go through the broker port.
    String broker = "127.0.0.1:" + server.getBrokerPort();
    // A wrong password and an unknown user give the same message, so the message does not tell the
    // two cases apart.
    assertEquals("Authentication failed for database \"test\"",
        assertThrows(SQLException.class, () -> connect(broker, "test", "password", "wrong")).getMessage());
    assertEquals("Authentication failed for database \"test\"",
        assertThrows(SQLException.class, () -> connect(broker, "test", "user", "nobody")).getMessage());
    // An unknown cipher in the URL options is rejected, with its name in the message.
    assertEquals("Unknown cipher: DES",
        assertThrows(SQLException.class, () -> connect(broker, "test?cipher=DES")).getMessage());
    // A database name the server does not list yields the no-nodes message.
    assertEquals("No BridaRix nodes are available for database \"other\"",
        assertThrows(SQLException.class, () -> connect(broker, "other")).getMessage());
  }

  @Test
  void sqlAndUsageErrors() throws SQLException {
    try (Connection connection = connect(); Statement statement = connection.createStatement()) {
      // The SQLState is 42S02 for a missing table and 42001 for a syntax error, the latter raised
      // already at prepareStatement.
      assertEquals("42S02", assertThrows(SQLException.class,
          () -> statement.executeQuery("select * from missing")).getSQLState());
      assertEquals("42001", assertThrows(SQLException.class,
          () -> connection.prepareStatement("this is a syntax error")).getSQLState());
      // The statement stays usable after a failed query.
      assertEquals(List.of("1"), rows(statement.executeQuery("select 1")));
      // Only forward-only, read-only result sets are accepted; a scroll-insensitive type or
      // updatable concurrency throws.
      assertThrows(SQLException.class,
          () -> connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
      assertThrows(SQLException.class,
          () -> connection.prepareStatement("select 1", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
      // setSavepoint requires auto-commit to be off.
      assertEquals("setSavepoint not allowed when auto commit is on",
          assertThrows(SQLException.class, connection::setSavepoint).getMessage());
      // nativeSQL throws, and its message starts with the RemConnection method name, which lets
      // the test recognise it.
      String message = assertThrows(SQLException.class, () -> connection.nativeSQL("x")).getMessage();
      assertTrue(message.startsWith("Method com.bridarix.jdbc.RemConnection.nativeSQL(RemConnection:"), message);
    }
  }
}
