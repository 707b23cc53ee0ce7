/*
 * Runs SQL on the server for one statement handle. Each call starts a new message through
 * startMessage, which first closes the previous result set and clears what the last execution left
 * behind. The call then encodes its arguments and sends them through the connection. The reply
 * helpers decode the reply in a fixed order: result flag, update count, the commit info the
 * connection records, then any generated keys. Result sets read from replies are tracked in
 * resultSets so that closeResultSets and close can close them, and getResultSet fetches a pending
 * result set only when it is asked for.
 */
package com.bridarix.jdbc;

import java.sql.BatchUpdateException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Statement whose SQL runs on the server under the handle the server gave it. Each request is a message of its
 * own stream, because a result set read from a reply keeps reading its rows from that stream.
 */
public class RemStatement implements Statement {
  final RemConnection connection;
  /**
   * Server-side handle; startMessage writes it right after the message number, so every request
   * names this statement.
   */
  final int handle;
  /**
   * Closed and cleared by each startMessage, so at most one execution's result set is current;
   * getResultSet returns it.
   */
  RemResultSet lastResultSet;
  private RemResultSet generatedKeys;
  /**
   * -1 means there is no update count: either the result is a result set or nothing has been read
   * yet.
   */
  private int updateCount = -1;
  /**
   * Set when the last execution left a result set on the server that getResultSet has not fetched yet.
   */
  private boolean resultSetPending;
  /**
   * Every result set read from a reply, until resultSetClosed removes it; closeResultSets works on
   * this list.
   */
  private final LinkedList<RemResultSet> resultSets = new LinkedList<RemResultSet>();
  /**
   * SQL strings queued by addBatch, sent together and cleared by executeBatch.
   */
  private final List<String> batch = new ArrayList<String>();
  private int maxRows;
  /**
   * Set by close; after that startMessage rejects every request.
   */
  private boolean closed;

  RemStatement(RemConnection connection, int handle) {
    this.connection = connection;
    this.handle = handle;
  }

  /**
   * Starts a message about this statement: the message number, then the handle.
   */
  EncodedDataStream startMessage(int message) throws SQLException {
    // Checked first, so a closed statement never builds a message.
    if (closed) {
      throw new SQLException("Statement is closed");
    }
    // The previous result set reads its rows from the stream of its own reply, so it is closed
    // before a new request replaces it.
    if (lastResultSet != null) {
      lastResultSet.close();
    }
    lastResultSet = null;
    // Clears what the last execution left, so getGeneratedKeys and getResultSet can't return
    // results from an earlier call.
    generatedKeys = null;
    resultSetPending = false;
    // A fresh stream for each request, encoded for the connection's protocol version.
    EncodedDataStream dataStream = new RemEncodedStream(connection.protocolVersion);
    dataStream.startMessage(message);
    dataStream.encodeInt(handle);
    return dataStream;
  }

  /**
   * Reads a result set handle (-1 for none) and, after it, the result set itself.
   */
  RemResultSet readResultSet(EncodedDataStream dataStream, boolean readColumnNames) throws SQLException {
    int resultSetHandle = dataStream.getInt();
    if (resultSetHandle == -1) {
      return null;
    }
    // The result set reads the rest of its description from the same stream, right after the
    // handle; readColumnNames tells it whether the names are in the reply.
    RemResultSet resultSet = new RemResultSet(connection, resultSetHandle, dataStream, this, readColumnNames);
    // Registered so that closeResultSets can close it if the caller doesn't.
    resultSets.add(resultSet);
    return resultSet;
  }

  /**
   * Reads the result set of a query; subclasses that hold the column names already leave them out of the reply.
   */
  RemResultSet readQueryResult(EncodedDataStream dataStream) throws SQLException {
    return readResultSet(dataStream, true);
  }

  void updateRecordsUpdated(EncodedDataStream dataStream) throws SQLException {
    updateCount = dataStream.getInt();
    // An update count of -1 means the execution produced a result set, which getResultSet will
    // fetch on demand.
    resultSetPending = updateCount == -1;
  }

  /**
   * Reads the transaction the server committed for this execution (zeros when none), then the generated keys.
   */
  void updateLastCommitInfo(EncodedDataStream dataStream, boolean generatingKeys) throws SQLException {
    // The three values are always read, in this order and before any keys, and are passed on even
    // when they are zero.
    long transactionId = dataStream.getLong();
    int nodeId = dataStream.getInt();
    long commitSequence = dataStream.getLong();
    connection.setLastTransaction(transactionId, nodeId, commitSequence);
    // Keys follow only when they were asked for; reading them otherwise would misread the stream.
    if (generatingKeys) {
      generatedKeys = readResultSet(dataStream, true);
    }
  }

  /**
   * Reply layout: a flag (nonzero when the first result is a result set), the update count, commit
   * info, then optional keys; the flag is what execute returns.
   */
  boolean executeReply(EncodedDataStream dataStream, boolean generatingKeys) throws SQLException {
    connection.sendAndReceive(dataStream);
    boolean ret = dataStream.getInt() != 0;
    updateRecordsUpdated(dataStream);
    updateLastCommitInfo(dataStream, generatingKeys);
    return ret;
  }

  /**
   * Same reply as execute without the leading flag; pending is cleared after the count because
   * executeUpdate returns only the count, even when that count is -1.
   */
  int executeUpdateReply(EncodedDataStream dataStream, boolean generatingKeys) throws SQLException {
    connection.sendAndReceive(dataStream);
    updateRecordsUpdated(dataStream);
    resultSetPending = false;
    updateLastCommitInfo(dataStream, generatingKeys);
    return updateCount;
  }

  /**
   * A failed round trip is rethrown as a BatchUpdateException with an empty count array, keeping
   * the message, state and code. Reply layout: n, then n counts, then commit info; for example 2,
   * 1, 0 gives {1, 0}.
   */
  int[] executeBatchReply(EncodedDataStream dataStream, boolean generatingKeys) throws SQLException {
    try {
      connection.sendAndReceive(dataStream);
    } catch (SQLException e) {
      throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), new int[0], e);
    }
    int[] counts = new int[dataStream.getInt()];
    for (int i = 0; i < counts.length; i++) {
      counts[i] = dataStream.getInt();
    }
    updateLastCommitInfo(dataStream, generatingKeys);
    return counts;
  }

  void resultSetClosed(RemResultSet resultSet) {
    // Called when a result set closes, so the list holds only open ones; removing a result set
    // that isn't in the list changes nothing.
    resultSets.remove(resultSet);
  }

  /**
   * Closes the open result sets; a failure leaves that result set to the connection (the pool calls this
   * when it takes the statement back).
   */
  public void closeResultSets() {
    // Iterates over a copy, since a close may call resultSetClosed and remove from the list being
    // walked.
    for (RemResultSet resultSet : new ArrayList<RemResultSet>(resultSets)) {
      try {
        resultSet.close();
      } catch (SQLException e) {
        // the connection reports its own failure on the next round trip
      }
    }
  }

  @Override
  public void addBatch(String sql) throws SQLException {
    // Only queued locally; nothing is sent until executeBatch.
    batch.add(sql);
  }

  @Override
  public void cancel() throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void clearBatch() throws SQLException {
    batch.clear();
  }

  @Override
  public void clearWarnings() throws SQLException {
  }

  @Override
  public void close() throws SQLException {
    // A second close returns here, so no second CloseStatement is sent.
    if (closed) {
      return;
    }
    closeResultSets();
    // startMessage has to run before closed is set, or it would throw.
    EncodedDataStream dataStream = startMessage(ClientProtocol.CloseStatement);
    // Marked closed and unregistered from the connection before the round trip, so a failing send
    // still leaves the statement closed.
    closed = true;
    connection.statementClosed(this);
    connection.sendAndReceive(dataStream);
  }

  @Override
  public boolean execute(String sql) throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.Execute);
    dataStream.encodeString(sql);
    return executeReply(dataStream, false);
  }

  @Override
  public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
    // The key mode goes before the SQL; keys are read from the reply only for
    // RETURN_GENERATED_KEYS.
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecuteKeys);
    dataStream.encodeInt(autoGeneratedKeys);
    dataStream.encodeString(sql);
    return executeReply(dataStream, autoGeneratedKeys == RETURN_GENERATED_KEYS);
  }

  @Override
  public boolean execute(String sql, int[] columnIndexes) throws SQLException {
    // Asking for key columns by index or by name always means keys come back in the reply.
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecuteKeyIds);
    encodeColumnIndexes(dataStream, columnIndexes);
    dataStream.encodeString(sql);
    return executeReply(dataStream, true);
  }

  @Override
  public boolean execute(String sql, String[] columnNames) throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecuteKeyNames);
    encodeColumnNames(dataStream, columnNames);
    dataStream.encodeString(sql);
    return executeReply(dataStream, true);
  }

  /**
   * Length-prefixed: the count, then each index; an empty array sends just 0.
   */
  private static void encodeColumnIndexes(EncodedDataStream dataStream, int[] columnIndexes) {
    dataStream.encodeInt(columnIndexes.length);
    for (int id : columnIndexes) {
      dataStream.encodeInt(id);
    }
  }

  /**
   * Same layout as the indexes: the count, then each name.
   */
  private static void encodeColumnNames(EncodedDataStream dataStream, String[] columnNames) {
    dataStream.encodeInt(columnNames.length);
    for (String name : columnNames) {
      dataStream.encodeString(name);
    }
  }

  @Override
  public int[] executeBatch() throws SQLException {
    // Layout after the handle: the count, then each SQL string in addBatch order.
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecuteBatchStatement);
    dataStream.encodeInt(batch.size());
    for (String sql : batch) {
      dataStream.encodeString(sql);
    }
    // Cleared before the reply is read, so the batch is gone even if the server rejects it.
    batch.clear();
    return executeBatchReply(dataStream, false);
  }

  @Override
  public ResultSet executeQuery(String sql) throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecuteQuery);
    dataStream.encodeString(sql);
    // The reply holds only the result set handle and the result set: no flag, count or commit
    // info.
    connection.sendAndReceive(dataStream);
    updateCount = -1;
    // A handle of -1 makes this null.
    lastResultSet = readResultSet(dataStream, true);
    return lastResultSet;
  }

  @Override
  public int executeUpdate(String sql) throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecuteUpdate);
    dataStream.encodeString(sql);
    return executeUpdateReply(dataStream, false);
  }

  @Override
  public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecuteUpdateKeys);
    dataStream.encodeInt(autoGeneratedKeys);
    dataStream.encodeString(sql);
    return executeUpdateReply(dataStream, autoGeneratedKeys == RETURN_GENERATED_KEYS);
  }

  @Override
  public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecuteUpdateKeyIds);
    encodeColumnIndexes(dataStream, columnIndexes);
    dataStream.encodeString(sql);
    return executeUpdateReply(dataStream, true);
  }

  @Override
  public int executeUpdate(String sql, String[] columnNames) throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.ExecuteUpdateKeyNames);
    encodeColumnNames(dataStream, columnNames);
    dataStream.encodeString(sql);
    return executeUpdateReply(dataStream, true);
  }

  @Override
  public java.sql.Connection getConnection() throws SQLException {
    return connection;
  }

  @Override
  public int getFetchDirection() throws SQLException {
    return ResultSet.FETCH_FORWARD;
  }

  @Override
  public int getFetchSize() throws SQLException {
    return 0;
  }

  @Override
  public ResultSet getGeneratedKeys() throws SQLException {
    // Never null: with no keys the caller gets an empty result set.
    return generatedKeys == null ? new EmptyResultSet() : generatedKeys;
  }

  @Override
  public int getMaxFieldSize() throws SQLException {
    return 0;
  }

  @Override
  public int getMaxRows() throws SQLException {
    return maxRows;
  }

  @Override
  public boolean getMoreResults() throws SQLException {
    if (lastResultSet != null) {
      lastResultSet.close();
    }
    EncodedDataStream dataStream = startMessage(ClientProtocol.GetMoreResults);
    connection.sendAndReceive(dataStream);
    // Reply: a flag, then the update count; pending follows the flag and overrides the -1 rule of
    // updateRecordsUpdated.
    boolean ret = dataStream.getInt() != 0;
    updateRecordsUpdated(dataStream);
    resultSetPending = ret;
    return ret;
  }

  @Override
  public boolean getMoreResults(int current) throws SQLException {
    if (current != CLOSE_CURRENT_RESULT) {
      Utils.notYetImplemented();
    }
    return getMoreResults();
  }

  @Override
  public int getQueryTimeout() throws SQLException {
    return 0;
  }

  @Override
  public ResultSet getResultSet() throws SQLException {
    // Only a pending result set costs a round trip; startMessage clears the flag, so a second call
    // returns lastResultSet without asking the server again.
    if (resultSetPending) {
      EncodedDataStream dataStream = startMessage(ClientProtocol.GetResultSet);
      connection.sendAndReceive(dataStream);
      lastResultSet = readQueryResult(dataStream);
    }
    // Null after an execution that gave an update count, because startMessage cleared
    // lastResultSet.
    return lastResultSet;
  }

  @Override
  public int getResultSetConcurrency() throws SQLException {
    // Fixed answers, like the type and holdability below; no setter changes them.
    return ResultSet.CONCUR_READ_ONLY;
  }

  @Override
  public int getResultSetHoldability() throws SQLException {
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  @Override
  public int getResultSetType() throws SQLException {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  @Override
  public int getUpdateCount() throws SQLException {
    // -1 after a query, or when the current result is a result set.
    return updateCount;
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    return null;
  }

  @Override
  public boolean isClosed() throws SQLException {
    return closed;
  }

  @Override
  public boolean isPoolable() throws SQLException {
    return false;
  }

  @Override
  public void setCursorName(String name) throws SQLException {
    // Sent to the server at once in its own round trip; the name isn't kept on this side.
    EncodedDataStream dataStream = startMessage(ClientProtocol.SetCursorName);
    dataStream.encodeString(name);
    connection.sendAndReceive(dataStream);
  }

  @Override
  public void setEscapeProcessing(boolean enable) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void setFetchDirection(int direction) throws SQLException {
    if (direction != ResultSet.FETCH_FORWARD) {
      Utils.notYetImplemented();
    }
  }

  @Override
  public void setFetchSize(int rows) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void setMaxFieldSize(int max) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void setMaxRows(int max) throws SQLException {
    // Negative limits are rejected before anything is stored; 0 is accepted.
    if (max < 0) {
      throw new SQLException("maxRows must be >= 0, not " + max);
    }
    maxRows = max;
  }

  @Override
  public void setPoolable(boolean poolable) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void setQueryTimeout(int seconds) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public void closeOnCompletion() throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public boolean isCloseOnCompletion() throws SQLException {
    return false;
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return false;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return null;
  }
}
