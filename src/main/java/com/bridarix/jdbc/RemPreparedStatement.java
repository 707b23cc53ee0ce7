/*
 * Keeps the parameter values of a server-side prepared statement in a fixed array and sends them
 * with every execute message. Each setter turns a Java value into a Value and stores it through
 * setValue, which checks the index; streams and readers are read fully into memory first. execute,
 * executeUpdate, executeQuery and executeBatch each start their own message, write the parameters
 * through putParameters and then read the reply. addBatch queues a copy of the current array, and
 * executeBatch sends every queued copy and then empties the queue.
 */
package com.bridarix.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Prepared statement: the server holds the parsed SQL under the handle; each execution sends the parameter values.
 * The column names of its query come with the first result only and are kept here for the later ones.
 */
public class RemPreparedStatement extends RemStatement implements PreparedStatement {
  /**
   * Fixed when the statement is created; it is the upper bound setValue checks and the length of
   * the parameters array.
   */
  final int numberParameters;
  /**
   * Slot i-1 holds parameter i; a slot stays null until it is set and becomes null again after
   * clearParameters.
   */
  final Value[] parameters;
  /**
   * Passed to every execute reply reader, so all executions of this statement handle generated
   * keys the same way.
   */
  final boolean generatingKeys;
  /**
   * Stays null until the first query result arrives; readQueryResult fills it and never clears it.
   */
  String[] columnNames;
  /**
   * Each entry is a copy of the parameters array taken at addBatch time; the Value objects inside
   * are shared with it.
   */
  private final List<Value[]> batch = new ArrayList<Value[]>();

  RemPreparedStatement(RemConnection connection, int handle, int numberParameters, boolean generatingKeys) {
    super(connection, handle);
    this.numberParameters = numberParameters;
    this.parameters = new Value[numberParameters];
    this.generatingKeys = generatingKeys;
  }

  /**
   * Writes the parameter count and the values; a parameter never set goes as NULL.
   */
  void putParameters(EncodedDataStream dataStream) throws SQLException {
    putParameters(dataStream, parameters);
  }

  /**
   * Shared by single and batch execution, so each row on the wire is a count followed by exactly
   * that many values, including the slots that were never set.
   */
  private void putParameters(EncodedDataStream dataStream, Value[] values) throws SQLException {
    dataStream.encodeInt(values.length);
    for (Value value : values) {
      (value == null ? new ValueNull() : value).encodeValue(dataStream);
    }
  }

  @Override
  RemResultSet readQueryResult(EncodedDataStream dataStream) throws SQLException {
    // The flag is true only while no names are cached: the first query passes true, and every
    // later query passes false and reuses the names from the first one.
    RemResultSet resultSet = readResultSet(dataStream, columnNames == null);
    // A null result leaves the cache untouched, so a later query still asks for the names.
    if (resultSet != null) {
      columnNames = resultSet.columnNames;
    }
    return resultSet;
  }

  private void setValue(int parameterIndex, Value value) throws SQLException {
    // Parameters are numbered from 1: with 3 parameters, index 3 is stored in parameters[2], and 0
    // or 4 throws before anything is stored.
    if (parameterIndex < 1 || parameterIndex > numberParameters) {
      throw new SQLException("invalid parameter index (" + parameterIndex + ")");
    }
    // An explicit null is stored as a ValueNull object, while an unset slot holds Java null; both
    // go on the wire as NULL.
    parameters[parameterIndex - 1] = value == null ? new ValueNull() : value;
  }

  @Override
  public void addBatch() throws SQLException {
    // The copy keeps later setter calls from changing a queued row. The current values are not
    // cleared, so the next row starts with the same values unless they are overwritten.
    batch.add(parameters.clone());
  }

  @Override
  public void clearBatch() throws SQLException {
    super.clearBatch();
    batch.clear();
  }

  @Override
  public void clearParameters() throws SQLException {
    // Queued batch rows are unaffected because each one holds its own copy of the array.
    Arrays.fill(parameters, null);
  }

  @Override
  public boolean execute() throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecutePreparedStatement);
    putParameters(dataStream);
    return executeReply(dataStream, generatingKeys);
  }

  @Override
  public int[] executeBatch() throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecuteBatchPreparedStatement);
    // A batch of two rows with 2 parameters each is written as 2, then 2 and its two values, then
    // 2 and its two values.
    dataStream.encodeInt(batch.size());
    for (Value[] values : batch) {
      putParameters(dataStream, values);
    }
    // The queue is emptied before the reply is read, so the rows are gone even when reading the
    // reply throws.
    batch.clear();
    return executeBatchReply(dataStream, generatingKeys);
  }

  @Override
  public ResultSet executeQuery() throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecutePreparedQuery);
    putParameters(dataStream);
    // Unlike the other execute methods, this one sends the message and reads the result set here,
    // then keeps it as lastResultSet.
    connection.sendAndReceive(dataStream);
    lastResultSet = readQueryResult(dataStream);
    return lastResultSet;
  }

  @Override
  public int executeUpdate() throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecutePreparedUpdate);
    putParameters(dataStream);
    return executeUpdateReply(dataStream, generatingKeys);
  }

  @Override
  public ResultSetMetaData getMetaData() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public ParameterMetaData getParameterMetaData() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public void setArray(int parameterIndex, Array x) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
    // Reads the stream to its end and decodes its bytes as US-ASCII into a string parameter.
    setValue(parameterIndex, x == null ? null : new ValueString(new String(readAll(x), StandardCharsets.US_ASCII)));
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
    // The length is ignored here and in the other length overloads; the whole stream is read.
    setAsciiStream(parameterIndex, x);
  }

  @Override
  public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
    setAsciiStream(parameterIndex, x);
  }

  @Override
  public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
    setValue(parameterIndex, x == null ? null : new ValueDecimal(x));
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
    setValue(parameterIndex, x == null ? null : new ValueBytes(readAll(x)));
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
    setBinaryStream(parameterIndex, x);
  }

  @Override
  public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
    setBinaryStream(parameterIndex, x);
  }

  @Override
  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    setValue(parameterIndex, x == null ? null : new ValueBlob(x));
  }

  @Override
  public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
    // The stream is read into a byte value, not a Blob value.
    setBinaryStream(parameterIndex, inputStream);
  }

  @Override
  public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
    setBinaryStream(parameterIndex, inputStream);
  }

  @Override
  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    setValue(parameterIndex, new ValueBoolean(x));
  }

  @Override
  public void setByte(int parameterIndex, byte x) throws SQLException {
    setValue(parameterIndex, new ValueByte(x));
  }

  @Override
  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    setValue(parameterIndex, x == null ? null : new ValueBytes(x));
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
    setValue(parameterIndex, reader == null ? null : new ValueString(readAll(reader)));
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
    setCharacterStream(parameterIndex, reader);
  }

  @Override
  public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
    setCharacterStream(parameterIndex, reader);
  }

  @Override
  public void setClob(int parameterIndex, Clob x) throws SQLException {
    setValue(parameterIndex, x == null ? null : new ValueClob(x));
  }

  @Override
  public void setClob(int parameterIndex, Reader reader) throws SQLException {
    setCharacterStream(parameterIndex, reader);
  }

  @Override
  public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
    setCharacterStream(parameterIndex, reader);
  }

  @Override
  public void setDate(int parameterIndex, Date x) throws SQLException {
    setValue(parameterIndex, x == null ? null : new ValueDate(x));
  }

  @Override
  public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
    setDate(parameterIndex, x);
  }

  @Override
  public void setDouble(int parameterIndex, double x) throws SQLException {
    setValue(parameterIndex, new ValueDouble(x));
  }

  @Override
  public void setFloat(int parameterIndex, float x) throws SQLException {
    // The float is widened to double, because no float value type is used.
    setValue(parameterIndex, new ValueDouble(x));
  }

  @Override
  public void setInt(int parameterIndex, int x) throws SQLException {
    setValue(parameterIndex, new ValueInt(x));
  }

  @Override
  public void setLong(int parameterIndex, long x) throws SQLException {
    setValue(parameterIndex, new ValueLong(x));
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
    setCharacterStream(parameterIndex, value);
  }

  @Override
  public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
    setCharacterStream(parameterIndex, value);
  }

  @Override
  public void setNClob(int parameterIndex, NClob value) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void setNClob(int parameterIndex, Reader reader) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void setNString(int parameterIndex, String value) throws SQLException {
    setString(parameterIndex, value);
  }

  @Override
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    setValue(parameterIndex, null);
  }

  @Override
  public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
    setValue(parameterIndex, null);
  }

  @Override
  public void setObject(int parameterIndex, Object x) throws SQLException {
    // The order of the checks matters: Date, Time and Timestamp extend java.util.Date, so they
    // must be tested before the plain java.util.Date branch. A plain java.util.Date becomes a
    // Timestamp with the same milliseconds, Short goes in as an int, Float as a double, and
    // BigInteger as a BigDecimal with scale 0; any other type throws.
    if (x == null) {
      setNull(parameterIndex, java.sql.Types.NULL);
    } else if (x instanceof String) {
      setString(parameterIndex, (String) x);
    } else if (x instanceof Integer || x instanceof Short) {
      setInt(parameterIndex, ((Number) x).intValue());
    } else if (x instanceof Byte) {
      setByte(parameterIndex, (Byte) x);
    } else if (x instanceof Long) {
      setLong(parameterIndex, (Long) x);
    } else if (x instanceof Double || x instanceof Float) {
      setDouble(parameterIndex, ((Number) x).doubleValue());
    } else if (x instanceof BigDecimal) {
      setBigDecimal(parameterIndex, (BigDecimal) x);
    } else if (x instanceof BigInteger) {
      setBigDecimal(parameterIndex, new BigDecimal((BigInteger) x));
    } else if (x instanceof Boolean) {
      setBoolean(parameterIndex, (Boolean) x);
    } else if (x instanceof byte[]) {
      setBytes(parameterIndex, (byte[]) x);
    } else if (x instanceof Date) {
      setDate(parameterIndex, (Date) x);
    } else if (x instanceof Time) {
      setTime(parameterIndex, (Time) x);
    } else if (x instanceof Timestamp) {
      setTimestamp(parameterIndex, (Timestamp) x);
    } else if (x instanceof java.util.Date) {
      setTimestamp(parameterIndex, new Timestamp(((java.util.Date) x).getTime()));
    } else if (x instanceof Blob) {
      setBlob(parameterIndex, (Blob) x);
    } else if (x instanceof Clob) {
      setClob(parameterIndex, (Clob) x);
    } else {
      throw new SQLException("Unsupported parameter type " + x.getClass().getName());
    }
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
    setObject(parameterIndex, x);
  }

  @Override
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
    setObject(parameterIndex, x);
  }

  @Override
  public void setRef(int parameterIndex, Ref x) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void setShort(int parameterIndex, short x) throws SQLException {
    setValue(parameterIndex, new ValueInt(x));
  }

  @Override
  public void setString(int parameterIndex, String x) throws SQLException {
    setValue(parameterIndex, x == null ? null : new ValueString(x));
  }

  @Override
  public void setTime(int parameterIndex, Time x) throws SQLException {
    setValue(parameterIndex, x == null ? null : new ValueTime(x));
  }

  @Override
  public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
    setTime(parameterIndex, x);
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
    setValue(parameterIndex, x == null ? null : new ValueTimestamp(x));
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
    setTimestamp(parameterIndex, x);
  }

  @Override
  public void setURL(int parameterIndex, URL x) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  @Deprecated
  public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
    Utils.notYetImplemented();
  }

  private static byte[] readAll(InputStream in) throws SQLException {
    // Reads up to end of stream into memory and leaves the stream open; an IOException is rethrown
    // wrapped in an SQLException.
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new SQLException(e);
    }
  }

  private static String readAll(Reader reader) throws SQLException {
    // Copies every remaining character into a string; read errors are rethrown wrapped in an
    // SQLException.
    try {
      StringWriter out = new StringWriter();
      reader.transferTo(out);
      return out.toString();
    } catch (IOException e) {
      throw new SQLException(e);
    }
  }
}
