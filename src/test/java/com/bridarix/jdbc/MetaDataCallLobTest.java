/*
 * Exercises the JDBC driver end to end against an in-process StandinServer. One connection, opened
 * in the @BeforeAll method with schema "meta", is shared by every test and closed together with
 * the server in @AfterAll. The tests create their own tables and aliases through that connection.
 * They then check metadata lookups, callable statements with registered out parameters, BLOB and
 * CLOB round trips through LOB objects and through streams, and arrays built on the client.
 * Because the connection is shared, each test creates its objects under its own names.
 */
package com.bridarix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bridarix.standin.StandinServer;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DatabaseMetaData, callable statements and LOB values through the driver, against the stand-in server.
 */
class MetaDataCallLobTest {
  private static StandinServer server;
  private static Connection connection;

  @BeforeAll
  static void connect() throws Exception {
    server = new StandinServer(0, 0, List.of("test"), Map.of("dba", "secret"));
    server.start();
    // Loads the driver class before DriverManager is asked for a connection, so the
    // jdbc:com.bridarix URL can be resolved.
    Class.forName("com.bridarix.jdbc.Driver");
    Properties properties = new Properties();
    properties.put("user", "dba");
    properties.put("password", "secret");
    properties.put("schema", "meta");
    // The broker port is read back from the started server rather than fixed, so the URL can only
    // be built after start().
    connection = DriverManager.getConnection("jdbc:com.bridarix://127.0.0.1:" + server.getBrokerPort() + "/test",
        properties);
  }

  @AfterAll
  static void close() throws Exception {
    connection.close();
    server.close();
  }

  /**
   * Drains the result set, reads one column per row and closes it, so each metadata call needs a
   * fresh result set. An empty result gives an empty list.
   */
  private static List<String> column(ResultSet resultSet, String label) throws SQLException {
    List<String> values = new ArrayList<String>();
    while (resultSet.next()) {
      values.add(resultSet.getString(label));
    }
    resultSet.close();
    return values;
  }

  @Test
  void metaDataListsWhatWasCreated() throws SQLException {
    try (Statement statement = connection.createStatement()) {
      statement.execute("create table parts (id int primary key, name string, weight double)");
    }
    DatabaseMetaData metaData = connection.getMetaData();
    assertTrue(metaData.getDatabaseProductName().length() > 0);
    assertTrue(column(metaData.getTableTypes(), "TABLE_TYPE").contains("VIEW"));
    // The lower-case patterns "meta" and "parts" find the table, while the names come back in
    // upper case.
    assertEquals(List.of("PARTS"), column(metaData.getTables(null, "meta", "parts", null), "TABLE_NAME"));
    // The pattern "%" matches every column, and the expected list follows the order of the create
    // statement.
    assertEquals(List.of("ID", "NAME", "WEIGHT"), column(metaData.getColumns(null, "meta", "parts", "%"),
        "COLUMN_NAME"));
    assertEquals(List.of("ID"), column(metaData.getPrimaryKeys(null, "meta", "parts"), "COLUMN_NAME"));
    assertTrue(column(metaData.getSchemas(), "TABLE_SCHEM").contains("META"));
    assertTrue(metaData.supportsTransactionIsolationLevel(Connection.TRANSACTION_READ_COMMITTED));
  }

  @Test
  void callReturnsTheFunctionsValue() throws SQLException {
    try (Statement statement = connection.createStatement()) {
      // "if not exists" keeps the statement from failing when the alias is already defined.
      statement.execute("create alias if not exists floor_mod for 'java.lang.Math.floorMod(int, int)'");
    }
    CallableStatement call = connection.prepareCall("{? = call floor_mod(?, ?)}");
    call.registerOutParameter(1, Types.INTEGER);
    call.setInt(2, -7);
    call.setInt(3, 3);
    call.execute();
    // floorMod(-7, 3) is 2, while Java's -7 % 3 would be -1, so a result of 2 shows the mapped
    // method itself ran.
    assertEquals(2, call.getInt(1));
    call.close();
    CallableStatement scaled = connection.prepareCall("{? = call abs(?)}");
    // The scale 3 given here makes abs(-2.5) come back as 2.500. BigDecimal.equals compares scale,
    // so a plain 2.5 would fail the assertion.
    scaled.registerOutParameter(1, Types.DECIMAL, 3);
    scaled.setBigDecimal(2, new BigDecimal("-2.5"));
    scaled.execute();
    assertEquals(new BigDecimal("2.500"), scaled.getBigDecimal(1));
    scaled.close();
  }

  @Test
  void callErrors() throws SQLException {
    assertThrows(SQLException.class, () -> connection.prepareCall("{? = call abs(?)}",
        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
    CallableStatement call = connection.prepareCall("{? = call abs(?)}");
    call.setInt(2, -4);
    // Executing without registering out parameter 1 must fail, with a message that names
    // registerOutParameter.
    SQLException e = assertThrows(SQLException.class, call::execute);
    assertTrue(e.getMessage().contains("registerOutParameter"), e.getMessage());
    // Parameter 2 is bound as an input, and registering it as an output is expected to fail.
    assertThrows(SQLException.class, () -> call.registerOutParameter(2, Types.INTEGER));
    call.close();
  }

  @Test
  void lobsComeBackAsStored() throws Exception {
    byte[] bytes = new byte[70000];
    for (int n = 0; n < bytes.length; n++) {
      // The cast keeps the low 8 bits of n * 31. Because 31 is odd, every run of 256 consecutive
      // positions holds all 256 byte values.
      bytes[n] = (byte) (n * 31);
    }
    // The 12-character unit includes a non-ASCII letter, so the CLOB holds 6000 characters that
    // are not all ASCII.
    String text = "Clob text \u00e9 ".repeat(500);
    try (Statement statement = connection.createStatement()) {
      statement.execute("create table docs (id int, data blob, body clob)");
    }
    // Row 1 is written through Blob and Clob objects, and row 2 through streams given without a
    // length. Both rows must read back identical.
    PreparedStatement insert = connection.prepareStatement("insert into docs values (?, ?, ?)");
    insert.setInt(1, 1);
    java.sql.Blob stored = connection.createBlob();
    stored.setBytes(1, bytes);
    java.sql.Clob storedText = connection.createClob();
    storedText.setString(1, text);
    insert.setBlob(2, stored);
    insert.setClob(3, storedText);
    insert.executeUpdate();
    // The same prepared statement is reused, and all three parameters are set again before the
    // second execute.
    insert.setInt(1, 2);
    insert.setBinaryStream(2, new java.io.ByteArrayInputStream(bytes));
    insert.setCharacterStream(3, new java.io.StringReader(text));
    insert.executeUpdate();
    insert.close();

    // Ordering by id puts the row written from LOB objects first.
    ResultSet resultSet = connection.createStatement().executeQuery("select data, body from docs order by id");
    assertTrue(resultSet.next());
    java.sql.Blob blob = resultSet.getBlob(1);
    // Blob positions start at 1. The int cast holds because the length is 70000.
    assertArrayEquals(bytes, blob.getBytes(1, (int) blob.length()));
    try (InputStream in = blob.getBinaryStream()) {
      assertArrayEquals(bytes, in.readAllBytes());
    }
    java.sql.Clob clob = resultSet.getClob("body");
    assertEquals(text, clob.getSubString(1, (int) clob.length()));
    assertTrue(resultSet.next());
    // The same column is read twice, as bytes and then as a stream, and each read must return the
    // full value.
    assertArrayEquals(bytes, resultSet.getBytes(1));
    assertArrayEquals(bytes, resultSet.getBinaryStream(1).readAllBytes());
    Reader reader = resultSet.getCharacterStream(2);
    char[] chars = new char[text.length()];
    // A single read is expected to fill all 6000 characters. Reader.read may in general return
    // fewer, so this asserts the driver hands over the whole value at once.
    assertEquals(text.length(), reader.read(chars));
    assertEquals(text, new String(chars));
    resultSet.close();
  }

  @Test
  void arrayOfElements() throws SQLException {
    java.sql.Array array = connection.createArrayOf("INTEGER", new Object[] {1, 2, 3, 4});
    assertEquals("INTEGER", array.getBaseTypeName());
    // getArray(index, count) starts at 1-based index 2 and takes 2 elements, so {1, 2, 3, 4}
    // yields {2, 3}.
    assertArrayEquals(new Object[] {2, 3}, (Object[]) array.getArray(2, 2));
  }
}
