/*
 * Implements a JDBC connection that talks to a remote SQL engine over a socket whose traffic is
 * encrypted with a session key. openDatabase builds an XML Connection tag and, unless "direct" is
 * set, sends it to a broker to learn an engine address. It then sends the same tag to the engine
 * and performs an OpenDatabase handshake that carries the connection properties and per-node
 * commit high water marks, then switches both streams to RC4. After that, each operation writes a
 * request into the shared EncodedDataStream, calls sendAndReceive or sendAsync, and reads the
 * reply fields in the order the server wrote them. A static list of ProcessConnection records, one
 * per database name, keeps commit high water marks that all connections in the JVM share.
 */
package com.bridarix.jdbc;

import com.bridarix.impl.net.CryptoInputStream;
import com.bridarix.impl.net.CryptoOutputStream;
import com.bridarix.impl.net.CryptoSocket;
import com.bridarix.impl.security.CipherRC4;
import com.bridarix.impl.security.RemotePassword;
import com.bridarix.impl.util.LengthUnit;
import com.bridarix.impl.util.SQLUtils;
import com.bridarix.impl.util.StringUtils;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.io.IOException;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;

public class RemConnection implements Connection {
  public static final String TIMEZONE_NAME = "TimeZone";

  /**
   * Default port used when the port argument is 0 and "direct" is false, so the address is asked
   * of a broker first.
   */
  static final int BROKER_PORT = 48004;
  /**
   * Default port used when the port argument is 0 and "direct" is true; the client then opens the
   * engine socket with no broker lookup.
   */
  static final int TRANSACTION_ENGINE_PORT = 48006;
  /**
   * Reply size limit passed only for the OpenDatabase handshake reply; it is LengthUnit's
   * MEGABYTES factor, and other exchanges pass no limit.
   */
  static final long HANDSHAKE_MESSAGE_LENGTH = LengthUnit.MEGABYTES.getFactor();
  /**
   * Written after every number in the LastCommitInfo string that ProcessConnection builds,
   * including the leading entry count.
   */
  static final String LAST_INFO_SEPARATOR = ";";

  /**
   * Cipher used when the properties have no "cipher" key; openDatabase accepts only "RC4" or
   * "None" and rejects any other name before opening a socket.
   */
  public static final String DEFAULT_CIPHER = "RC4";

  /**
   * Told of the network errors after which the connection can no longer be used.
   */
  public interface ErrorHandler {
    void connectionErrorOccurred(SQLException e);
  }

  /**
   * Optional callback; connectionError calls it when sendAndReceive or sendAsync hits an
   * IOException, and a null value means nobody is told.
   */
  ErrorHandler errorHandler;

  /**
   * Head of the JVM-wide list of per-database records; getProcessConnection reads it and pushes
   * new entries at the front while holding the RemConnection.class lock.
   */
  private static ProcessConnection processConnections = null;

  /**
   * Cleared at the start of every send and open, and set when an IOException occurs in a send, an
   * open, close or setSocketTimeout.
   */
  boolean networkErrorOccurred = false;
  /**
   * Engine socket; null before a successful open and after close, which is what isClosed and close
   * test first.
   */
  CryptoSocket socket;
  private CryptoInputStream inputStream;
  private CryptoOutputStream outputStream;
  /**
   * One message buffer reused for every request and reply; a caller starts a message, encodes its
   * arguments, sends, then decodes the reply, so methods that use it are synchronized to keep
   * those steps from interleaving.
   */
  private EncodedDataStream dataStream;
  /**
   * Starts at the client version and is replaced by the server's version after the handshake; that
   * value gates sqlState in errors (2+), commit info (3+), the database UUID (5+), async sends
   * (8+) and prepareCall.
   */
  int protocolVersion;
  RemDatabaseMetaData metaData;
  /**
   * Statements created here; statementClosed removes them, and close() closes whatever is left
   * before telling the server.
   */
  private final LinkedList<RemStatement> statements = new LinkedList<RemStatement>();
  /**
   * Result sets made by createMetaDataResultSet; metaDataResultSetClosed removes them and close()
   * closes the rest.
   */
  private final LinkedList<RemResultSet> metaDataResultSets = new LinkedList<RemResultSet>();
  private String userName;
  private SQLWarning warnings;
  /**
   * Shared record for this connection's database, set by getProcessConnection during openDatabase;
   * commit and setLastTransaction dereference it, so they need a completed open.
   */
  private ProcessConnection processConnection = null;
  /**
   * Set just before the Authentication message is sent; from then on any SQLException in
   * openDatabase is reported as an authentication failure.
   */
  private boolean authenticating = false;
  /**
   * Receives the time zone chosen in openDatabase, from the "TimeZone" property or the JVM
   * default.
   */
  private SQLContext sqlContext;
  private String connectionURL;

  protected RemConnection() {
    // The handshake overwrites this with the server's reported version.
    protocolVersion = 12; // client protocol version
    sqlContext = new SQLContext();
  }

  public SQLContext getSqlContext() {
    return sqlContext;
  }

  @Override
  public void clearWarnings() throws SQLException {
    warnings = null;
  }

  @Override
  public synchronized void close() throws SQLException {
    // Returns without sending anything when the connection was never opened or was already closed,
    // so calling close twice is harmless.
    if (socket == null || socket.isClosed()) {
      return;
    }

    // The loop runs over a copy, so it stays valid even if closing an item removes it from the
    // list through metaDataResultSetClosed or statementClosed.
    List<ResultSet> resultSetsToClose = new ArrayList<ResultSet>(metaDataResultSets);
    metaDataResultSets.clear();
    for (ResultSet r : resultSetsToClose) {
      SQLUtils.close(r);
    }

    List<Statement> statementsToClose = new ArrayList<Statement>(statements);
    statements.clear();
    for (Statement s : statementsToClose) {
      SQLUtils.close(s);
    }

    // CloseConnection is sent only after all children are closed; the finally blocks close the
    // socket and set it to null even when the server replies with an error, so isClosed then
    // returns true.
    dataStream.startMessage(ClientProtocol.CloseConnection);
    try {
      sendAndReceive(dataStream);
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
        networkErrorOccurred = true;
        // A failure while closing the socket is raised as an SQLException, but the inner finally
        // still sets socket to null.
        throw new SQLException(e.getMessage());
      } finally {
        socket = null;
      }
    }
  }

  @Override
  public synchronized void commit() throws SQLException {
    dataStream.startMessage(ClientProtocol.CommitTransaction);
    sendAndReceive(dataStream);
    // The reply holds the transaction id, and from protocol 3 on it also holds the node id and
    // commit sequence that were used.
    long transactionId = dataStream.getLong();

    if (protocolVersion >= 3) {
      // update high water mark
      int nodeId = dataStream.getInt();
      long commitSequence = dataStream.getLong();
      // ProcessConnection.setLast ignores non-positive values and keeps only a larger commit
      // sequence for each node, so a stale commit never lowers the mark.
      processConnection.setLast(transactionId, nodeId, commitSequence);
    }
  }

  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    return new com.bridarix.jdbc.Array(typeName, elements);
  }

  @Override
  public Blob createBlob() throws SQLException {
    return new Blob();
  }

  @Override
  public Clob createClob() throws SQLException {
    return new Clob();
  }

  @Override
  public NClob createNClob() throws SQLException {
    Utils.notYetImplemented();

    return null;
  }

  @Override
  public SQLXML createSQLXML() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public synchronized Statement createStatement() throws SQLException {
    dataStream.startMessage(ClientProtocol.CreateStatement);
    sendAndReceive(dataStream);
    // The server returns a handle for the new statement; it is passed to the RemStatement, which
    // is tracked so that close() can close it.
    int handle = dataStream.getInt();
    RemStatement statement = new RemStatement(this, handle);
    statements.add(statement);
    return statement;
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    // Holdability defaults to CLOSE_CURSORS_AT_COMMIT, the only value the four-argument overload
    // accepts.
    return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }

  @Override
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // Only the forward-only, read-only, close-at-commit combination is accepted; for example
    // TYPE_SCROLL_INSENSITIVE throws here, before any message is started.
    if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException(MessageFormat.format("Only ResultSet.TYPE_FORWARD_ONLY result sets are supported. Mode {0}"
          + " is not supported", resultSetType));
    }
    if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
      throw new SQLException(MessageFormat.format("Only ResultSet.CONCUR_READ_ONLY result sets are supported. Mode {0}"
          + " is not supported", resultSetConcurrency));
    }
    if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
      throw new SQLException(MessageFormat.format("Only ResultSet.CLOSE_CURSORS_AT_COMMIT result sets are supported. "
          + "Mode {0} is not supported", resultSetHoldability));
    }
    return createStatement();
  }

  @Override
  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    Utils.notYetImplemented();

    return null;
  }

  @Override
  public synchronized boolean getAutoCommit() throws SQLException {
    dataStream.startMessage(ClientProtocol.GetAutoCommit);
    sendAndReceive(dataStream);

    // The server sends the flag as an int, and any nonzero value means true.
    return dataStream.getInt() != 0;
  }

  @Override
  public synchronized String getCatalog() throws SQLException {
    dataStream.startMessage(ClientProtocol.GetCatalog);
    sendAndReceive(dataStream);

    return dataStream.getString();
  }

  @Override
  public Properties getClientInfo() throws SQLException {
    Utils.notYetImplemented();

    return null;
  }

  @Override
  public String getClientInfo(String name) throws SQLException {
    Utils.notYetImplemented();

    return null;
  }

  @Override
  public int getHoldability() throws SQLException {
    // Holdability comes from the metadata object and not from a server round trip.
    return getMetaData().getResultSetHoldability();
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException {
    // Created on the first call and reused for the life of this connection.
    if (metaData == null) {
      metaData = new RemDatabaseMetaData(this);
    }
    return metaData;
  }

  @Override
  public synchronized int getTransactionIsolation() throws SQLException {
    dataStream.startMessage(ClientProtocol.GetTransactionIsolation);
    sendAndReceive(dataStream);

    return dataStream.getInt();
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    Utils.notYetImplemented();

    return null;
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    return warnings;
  }

  @Override
  public boolean isClosed() throws SQLException {
    // True when the socket was never opened, was nulled by close or a failed open, or is no longer
    // connected.
    return socket == null || !socket.isConnected();
  }

  @Override
  public synchronized boolean isReadOnly() throws SQLException {
    dataStream.startMessage(ClientProtocol.IsReadOnly);
    sendAndReceive(dataStream);

    return dataStream.getInt() != 0;
  }

  @Override
  public boolean isValid(int timeout) throws SQLException {
    Utils.notYetImplemented();

    return false;
  }

  @Override
  public String nativeSQL(String sql) throws SQLException {
    Utils.notYetImplemented();

    return null;
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException {
    return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }

  @Override
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    return prepareCall(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }

  @Override
  public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException {
    // Servers that report a protocol below ClientProtocol.PREPARE_CALL get
    // SQLFeatureNotSupportedException before the mode checks or any message.
    if (protocolVersion < ClientProtocol.PREPARE_CALL) {
      throw new SQLFeatureNotSupportedException(MessageFormat.format("BridaRix server protocol {0} does not support prepareCall",
          protocolVersion));
    }
    if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException(MessageFormat.format("Only ResultSet.TYPE_FORWARD_ONLY result sets are supported. Mode {0}"
          + " is not supported", resultSetType));
    }
    if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
      throw new SQLException(MessageFormat.format("Only ResultSet.CONCUR_READ_ONLY result sets are supported. Mode {0}"
          + " is not supported", resultSetConcurrency));
    }
    if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
      throw new SQLException(MessageFormat.format("Only ResultSet.CLOSE_CURSORS_AT_COMMIT result sets are supported. "
          + "Mode {0} is not supported", resultSetHoldability));
    }

    dataStream.startMessage(ClientProtocol.PrepareCall);
    dataStream.encodeString(sql);
    sendAndReceive(dataStream);

    // The reply holds the handle and the parameter count, then a direction and a name for each
    // parameter; JDBC numbers parameters from 1, so three parameters are declared as 1, 2 and 3.
    int handle = dataStream.getInt();
    int parameterCount = dataStream.getInt();
    RemCallableStatement statement = new RemCallableStatement(this, handle, parameterCount);
    for (int i = 0; i < parameterCount; i++) {
      int direction = dataStream.getInt();
      String name = dataStream.getString();
      statement.declareParameter(i + 1, direction, name);
    }
    statements.add(statement);
    return statement;
  }

  @Override
  public synchronized PreparedStatement prepareStatement(String sql) throws SQLException {
    // Each prepareStatement variant writes its own message type and any key arguments, then
    // doStatementPrepare appends the SQL and does the exchange.
    dataStream.startMessage(ClientProtocol.PrepareStatement);
    return doStatementPrepare(sql, false);
  }

  /**
   * The caller must already have started the message and encoded any key arguments, because the
   * SQL is encoded after them; generatingKeys is passed to the RemPreparedStatement, which is
   * tracked for close().
   */
  private synchronized PreparedStatement doStatementPrepare(String sql, boolean generatingKeys) throws SQLException {
    dataStream.encodeString(sql);
    sendAndReceive(dataStream);

    int handle = dataStream.getInt();
    int parameterCount = dataStream.getInt();

    RemPreparedStatement statement = new RemPreparedStatement(this, handle, parameterCount, generatingKeys);
    statements.add(statement);
    return statement;
  }

  @Override
  public synchronized PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    dataStream.startMessage(ClientProtocol.PrepareStatementKeys);
    dataStream.encodeInt(autoGeneratedKeys);

    // Only RETURN_GENERATED_KEYS gives generatingKeys true; NO_GENERATED_KEYS still sends a
    // PrepareStatementKeys message that carries that value.
    return doStatementPrepare(sql, autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS);
  }

  @Override
  public synchronized PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    dataStream.startMessage(ClientProtocol.PrepareStatementKeyIds);
    // The count goes first and then each index, so {1, 3} is sent as 2, 1, 3.
    dataStream.encodeInt(columnIndexes.length);
    for (int id : columnIndexes) {
      dataStream.encodeInt(id);
    }

    return doStatementPrepare(sql, true);
  }

  @Override
  public synchronized PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    dataStream.startMessage(ClientProtocol.PrepareStatementKeyNames);
    // Same layout as the index form: the count, then each column name as a string.
    dataStream.encodeInt(columnNames.length);
    for (String name : columnNames) {
      dataStream.encodeString(name);
    }

    return doStatementPrepare(sql, true);
  }

  @Override
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    // Fills in CLOSE_CURSORS_AT_COMMIT so that the four-argument checks pass.
    return prepareStatement(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
  }

  @Override
  public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException {
    if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
      throw new SQLException(MessageFormat.format("Only ResultSet.TYPE_FORWARD_ONLY result sets are supported. Mode {0}"
          + " is not supported", resultSetType));
    }
    if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
      throw new SQLException(MessageFormat.format("Only ResultSet.CONCUR_READ_ONLY result sets are supported. Mode {0}"
          + " is not supported", resultSetConcurrency));
    }
    if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
      throw new SQLException(MessageFormat.format("Only ResultSet.CLOSE_CURSORS_AT_COMMIT result sets are supported. "
          + "Mode {0} is not supported", resultSetHoldability));
    }
    dataStream.startMessage(ClientProtocol.PrepareStatement);
    return doStatementPrepare(sql, false);
  }

  @Override
  public synchronized void releaseSavepoint(Savepoint savepoint) throws SQLException {
    // Null is rejected before a message is started.
    if (savepoint == null) {
      throw new SQLException("can't release a null savepoint");
    }
    // Only the numeric id goes to the server; the name of a named savepoint is never sent.
    int id = savepoint.getSavepointId();
    dataStream.startMessage(ClientProtocol.ReleaseSavepoint);
    dataStream.encodeInt(id);

    sendAndReceive(dataStream);
  }

  @Override
  public synchronized void rollback() throws SQLException {
    dataStream.startMessage(ClientProtocol.RollbackTransaction);
    sendAndReceive(dataStream);
  }

  @Override
  public synchronized void rollback(Savepoint savepoint) throws SQLException {
    if (savepoint == null) {
      throw new SQLException("can't rollback a null savepoint");
    }
    int id = savepoint.getSavepointId();

    dataStream.startMessage(ClientProtocol.RollbackToSavepoint);
    dataStream.encodeInt(id);
    sendAndReceive(dataStream);
  }

  @Override
  public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
    dataStream.startMessage(ClientProtocol.SetAutoCommit);
    dataStream.encodeBoolean(autoCommit);
    // sendAsync reads no reply when the server protocol is 8 or higher, and falls back to a full
    // round trip below that.
    sendAsync(dataStream);
  }

  @Override
  public void setCatalog(String catalog) throws SQLException {
    // TODO - implement?
  }

  @Override
  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    // TODO - implement?
  }

  @Override
  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    // TODO - implement?
  }

  @Override
  public void setHoldability(int holdability) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public synchronized void setReadOnly(boolean readOnly) throws SQLException {
    dataStream.startMessage(ClientProtocol.SetReadOnly);
    dataStream.encodeBoolean(readOnly);

    // Same async path as setAutoCommit, so at protocol 8 or higher no reply is read here.
    sendAsync(dataStream);
  }

  @Override
  public synchronized Savepoint setSavepoint() throws SQLException {
    // getAutoCommit makes its own round trip first; it is synchronized too, and because Java locks
    // are reentrant it can run while this lock is held.
    if (getAutoCommit()) {
      throw new SQLException("setSavepoint not allowed when auto commit is on");
    }
    dataStream.startMessage(ClientProtocol.SetSavepoint);
    sendAndReceive(dataStream);
    int id = dataStream.getInt();

    return new RemSavepoint(id, null);
  }

  @Override
  public synchronized Savepoint setSavepoint(String name) throws SQLException {
    if (getAutoCommit()) {
      throw new SQLException("setSavepoint not allowed when auto commit is on");
    }
    dataStream.startMessage(ClientProtocol.SetSavepoint);
    sendAndReceive(dataStream);
    int id = dataStream.getInt();
    // The request is the same as for an unnamed savepoint; the name is kept only in the returned
    // client-side object.
    return new RemSavepoint(name, id, null);
  }

  @Override
  public synchronized void setTransactionIsolation(int level) throws SQLException {
    dataStream.startMessage(ClientProtocol.SetTransactionIsolation);
    // The level goes to the server unchanged, with no client-side range check.
    dataStream.encodeInt(level);

    sendAndReceive(dataStream);
  }

  @Override
  public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
    Utils.notYetImplemented();
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return false;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return null;
  }

  /**
   * Expects "host/database" split at the first slash, so "nodeA/sales" gives host "nodeA" and
   * database "sales"; with no slash, indexOf returns -1 and substring throws
   * StringIndexOutOfBoundsException.
   */
  public void openDatabase(String connectionString, Properties properties, String url) throws SQLException {
    int index = connectionString.indexOf('/');
    String hostName = connectionString.substring(0, index);
    String databaseName = connectionString.substring(index + 1);
    openDatabase(hostName, 0, databaseName, properties, url);
  }

  public synchronized void openDatabase(String host, int port, String databaseName, Properties properties, String url)
      throws SQLException {

    // Boolean.parseBoolean ignores case, and a missing or unrecognised value means the broker is
    // used.
    boolean direct = Boolean.parseBoolean(properties.getProperty("direct", Boolean.FALSE.toString()));

    if (port == 0) {
      // A port of 0 becomes 48006 with direct=true or 48004 otherwise; any nonzero port is used as
      // given.
      port = (direct ? TRANSACTION_ENGINE_PORT : BROKER_PORT);
    }

    connectionURL = url;

    dataStream = new EncodedDataStream();

    authenticating = false;
    networkErrorOccurred = false;
    try {
      // The tag is built once, sent to the broker when one is used, and sent again as the first
      // message on the engine socket.
      Tag tag = TagFactory.createTag("Connection");
      tag.addAttribute("Service", "SQL2");
      tag.addAttribute("Database", databaseName);

      userName = null;
      String password = null;
      String cipher = DEFAULT_CIPHER;

      // Each property becomes a tag attribute except password, which is kept only for the session
      // key, and cipher, which is checked and then added as Cipher; user and schema are renamed
      // User and Schema.
      Enumeration<?> e = properties.keys();
      while (e.hasMoreElements()) {
        String property = (String) e.nextElement();
        String value = properties.getProperty(property);
        if (property.equals("user")) {
          userName = value;
          tag.addAttribute("User", userName);
        } else if (property.equals("password")) {
          password = value;
        } else if (property.equals("schema")) {
          tag.addAttribute("Schema", value);
        } else if (property.equals("cipher")) {
          cipher = value;
        } else {
          tag.addAttribute(property, value);
        }
      }

      // RC4 and None ciphers are supported
      if (!cipher.equals("RC4") && !cipher.equals("None")) {
        throw new SQLException("Unknown cipher: " + cipher);
      }

      if (userName == null) {
        throw new SQLException("No user given for database \"" + databaseName + "\"");
      }

      tag.addAttribute("Cipher", cipher);

      String xml = tag.toString();

      String targetHost;
      int targetPort;

      // if not connecting through a broker, then just use provided host and
      // port.
      // otherwise, ask the broker.
      if (direct) {
        targetHost = host;
        targetPort = port;
      } else {
        // The broker exchange uses its own short-lived socket that finally closes even on failure;
        // the stream fields point at the broker streams until they are replaced by the engine
        // streams below.
        CryptoSocket brokerSocket = new CryptoSocket(host, port);
        String response;
        try {
          inputStream = brokerSocket.getInputStream();
          outputStream = brokerSocket.getOutputStream();

          dataStream.write(xml);
          dataStream.send(outputStream);

          dataStream.getMessage(inputStream);
          response = dataStream.readString();
        } finally {
          brokerSocket.close();
        }

        // The broker answers with an XML tag: either Error with a text attribute, or a tag with
        // the Address and Port of an engine.
        Tag responseTag = TagFactory.parseTag(response);

        if (responseTag.getName().equals("Error")) {
          throw new SQLException(responseTag.getAttribute("text", "error text not found"));
        }

        targetHost = responseTag.getAttribute("Address", null);
        targetPort = responseTag.getIntAttribute("Port", 0);
      }

      // A missing Address or a Port that falls back to 0 means there is no engine to connect to.
      if (targetHost == null || targetPort == 0) {
        throw new SQLException("No BridaRix nodes are available for database \"" + databaseName + "\"");
      }

      // now have a hostname and port for an engine.
      socket = new CryptoSocket(targetHost, targetPort);
      // Turns off Nagle's algorithm so that small requests, each of which waits for its reply, go
      // out at once.
      socket.setTcpNoDelay(true);
      inputStream = socket.getInputStream();
      outputStream = socket.getOutputStream();

      // Clears what is left of the broker exchange before the tag is written again for the engine.
      dataStream.reset();
      dataStream.write(xml);
      dataStream.send(outputStream);

      // The client key is made before OpenDatabase and sent at its end; computeSessionKey later
      // combines it with the server key and salt from the reply.
      RemotePassword remotePassword = new RemotePassword();
      String userKey = remotePassword.genClientKey();

      dataStream.startMessage(ClientProtocol.OpenDatabase);
      dataStream.encodeInt(12); // protocol version
      dataStream.encodeString(databaseName);

      // Finds or creates the shared record for this database and stores it in processConnection;
      // the UUID is null until an earlier handshake at protocol 5 or higher has stored one.
      getProcessConnection(databaseName);
      String dbUUId = processConnection.getDatabaseUUId();

      String timeZone = properties.getProperty(TIMEZONE_NAME);
      // With no TimeZone property, the JVM default is used and also written back into the caller's
      // Properties, so it is sent to the server and the caller's object changes.
      if (timeZone == null) {
        TimeZone tz = TimeZone.getDefault();
        sqlContext.setTimeZone(tz);
        sqlContext.setTimeZoneId(tz.getID());
        properties.setProperty(TIMEZONE_NAME, tz.getID());
      } else {
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        sqlContext.setTimeZone(tz);
        sqlContext.setTimeZoneId(tz.getID());
      }

      // The count must match the pairs encoded below: every property except password, plus
      // LastCommitInfo, plus DatabaseUUId when it is known; for example, user, password and
      // TimeZone with a known UUID give 3 + 2 - 1 = 4.
      int count = properties.size() + (dbUUId == null ? 1 : 2);
      if (password != null)
        --count;

      dataStream.encodeInt(count);

      Enumeration<?> propertyNames = properties.propertyNames();
      while (propertyNames.hasMoreElements()) {
        String name = (String) propertyNames.nextElement();
        // The password never goes over the wire; it is used only in computeSessionKey.
        if (name.equals("password"))
          continue;

        String value = properties.getProperty(name);
        dataStream.encodeString(name);
        dataStream.encodeString(value);
      }

      // The string starts with the entry count and then lists each node's transaction id, node id
      // and commit sequence.
      String lastCommitParam = getProcessConnection(databaseName).getLastCommitInfo();
      dataStream.encodeString("LastCommitInfo");
      dataStream.encodeString(lastCommitParam);
      if (dbUUId != null) {
        dataStream.encodeString("DatabaseUUId");
        dataStream.encodeString(dbUUId);
      }

      dataStream.encodeLong(0);

      dataStream.encodeString(userKey);

      // The handshake reply is the only one read with a size limit.
      sendAndReceive(dataStream, HANDSHAKE_MESSAGE_LENGTH);

      protocolVersion = dataStream.getInt();
      String serverKey = dataStream.getString();
      String salt = dataStream.getString();
      // The stream gets the server's version before the optional UUID field is decoded.
      dataStream.setProtocolVersion(protocolVersion);
      if (protocolVersion >= 5) {
        // Storing a different UUID from an earlier one resets every commit high water mark for
        // this database.
        processConnection.setDatabaseUUId(dataStream.getUUId());
      }
      // The user name is upper-cased before the key is derived, so "alice" and "ALICE" give the
      // same key.
      String upperUserName = userName.toUpperCase();
      byte[] key = remotePassword.computeSessionKey(upperUserName, password, salt, serverKey);

      // Both directions switch to RC4 with the derived key, so the Authentication exchange is the
      // first one encrypted, and any SQLException from it is reported as an authentication
      // failure.
      inputStream.encrypt(new CipherRC4(key));
      outputStream.encrypt(new CipherRC4(key));

      dataStream.startMessage(ClientProtocol.Authentication);
      dataStream.encodeString("Success!");

      authenticating = true;

      sendAndReceive(dataStream);

      // Turn off encryption if no cipher
      if (cipher.equals("None")) {
        // With cipher "None", encryption covers only the authentication exchange and is turned off
        // for all later traffic.
        inputStream.encrypt(null);
        outputStream.encrypt(null);
      }
    } catch (SQLException e) {
      // The engine socket is closed and set to null on any failure in the open; an IOException
      // from that close is ignored and the original error is raised.
      if (socket != null && socket.isConnected()) {
        try {
          socket.close();
          socket = null;
        } catch (IOException ex) {
          // ignore.
        }
      }
      if (authenticating) {
        // Once authenticating is set, the server's own message is replaced by this generic one.
        throw new SQLException("Authentication failed for database \"" + databaseName + "\"");
      } else {
        throw e;
      }
    } catch (IOException exception) {
      // Network failures, including those on the broker socket, set the flag and are raised as an
      // SQLException carrying the exception's text.
      networkErrorOccurred = true;
      if (socket != null && socket.isConnected()) {
        try {
          socket.close();
          socket = null;
        } catch (IOException ex) {
          // ignore.
        }
      }

      throw new SQLException(exception.toString());
    } catch (XmlException exception) {
      // Handles failures from building the Connection tag or parsing the broker's reply.
      if (socket != null && socket.isConnected()) {
        try {
          socket.close();
          socket = null;
        } catch (IOException ex) {
          // ignore.
        }
      }
      throw new SQLException(exception.toString());
    }
  }

  public void sendAndReceive(EncodedDataStream stream) throws SQLException {
    // No size limit applies to the reply.
    sendAndReceive(stream, null);
  }

  public void sendAndReceive(EncodedDataStream stream, Long maxLength) throws SQLException {
    networkErrorOccurred = false;
    try {
      // The lock is held from sending until the status is read, so another thread's request cannot
      // mix with this one on the shared streams; on status 0 the stream is left at the reply body
      // for the caller to decode.
      synchronized (this) {
        stream.send(outputStream);
        stream.getMessage(inputStream, maxLength);

        int status = stream.getInt();

        if (status != 0) {
          // An error reply holds the message, and from protocol 2 on a SQL state; an empty state
          // falls back to SQLState.getState(status), and the status is also the vendor code.
          String message = stream.getString();
          String sqlState = "";

          if (protocolVersion >= 2) {
            sqlState = stream.getString();
          }

          if (StringUtils.size(sqlState) == 0) {
            sqlState = SQLState.getState(status);
          }

          throw new SQLException(message, sqlState, status);
        }
      }
    } catch (IOException exception) {
      // The flag is set and the error handler told before the IOException is raised wrapped in an
      // SQLException.
      networkErrorOccurred = true;
      connectionError(exception);
      throw new SQLException(exception);
    }
  }

  public void sendAsync(EncodedDataStream stream) throws SQLException {
    networkErrorOccurred = false;
    // Servers below protocol 8 always send a reply, so it must be read to keep the stream in step.
    if (protocolVersion < 8) {
      sendAndReceive(stream);
      return;
    }

    try {
      synchronized (this) {
        stream.send(outputStream);
      }
    } catch (IOException exception) {
      networkErrorOccurred = true;
      connectionError(exception);
      throw new SQLException(exception);
    }
  }

  RemResultSet createMetaDataResultSet(EncodedDataStream dataStream) throws SQLException {
    int handle = dataStream.getInt();

    // A handle of -1 means the server sent no result set, so null is returned and nothing is
    // tracked.
    if (handle == -1) {
      return null;
    }

    // The result set is built from the same reply stream and registered so that close() closes it.
    RemResultSet metaDataResultSet = new RemResultSet(this, handle, dataStream, null, true);

    metaDataResultSets.add(metaDataResultSet);

    return metaDataResultSet;
  }

  void statementClosed(RemStatement statement) {
    statements.remove(statement);
  }

  void metaDataResultSetClosed(RemResultSet resultSet) {
    metaDataResultSets.remove(resultSet);
  }

  /**
   * Forwards to the shared record, whose setLast ignores non-positive values and keeps the largest
   * commit sequence for each node.
   */
  void setLastTransaction(long transactionId, int nodeId, long commitSequence) {
    processConnection.setLast(transactionId, nodeId, commitSequence);
  }

  public int getTimeout() throws SQLException {
    int timeout;

    try {
      // Converts the socket's millisecond timeout to whole seconds by integer division, so 2500 ms
      // gives 2 and 0 means no timeout.
      timeout = socket.getSoTimeout() / 1000;
    } catch (IOException exception) {
      throw new SQLException(exception.getMessage());
    }

    return timeout;
  }

  private void connectionError(IOException exception) {
    if (errorHandler != null) {
      // The IOException is wrapped in a new SQLException; with no handler set, nothing happens.
      errorHandler.connectionErrorOccurred(new SQLException(exception));
    }
  }

  public ErrorHandler getErrorHandler() {
    return errorHandler;
  }

  /**
   * @param timeout read timeout of the socket in milliseconds, 0 for none
   */
  public void setSocketTimeout(int timeout) {
    try {
      // Does nothing before open or after close; a failure only sets networkErrorOccurred and is
      // not raised.
      if (socket != null) {
        socket.setSoTimeout(timeout);
      }
    } catch (IOException exception) {
      networkErrorOccurred = true;
    }
  }

  String getUserName() {
    return userName;
  }

  String getConnectionURL() {
    return connectionURL;
  }

  @Override
  public void abort(Executor executor) throws SQLException {
    throw new SQLFeatureNotSupportedException("abort is not supported");
  }

  @Override
  public int getNetworkTimeout() throws SQLException {
    return 0;
  }

  @Override
  public String getSchema() throws SQLException {
    // Uses its own new stream instead of the shared dataStream, and the exchange itself is still
    // done under sendAndReceive's lock.
    EncodedDataStream dataStream = new EncodedDataStream();

    dataStream.startMessage(ClientProtocol.GetCurrentSchema);
    sendAndReceive(dataStream);

    return dataStream.getString();
  }

  @Override
  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    throw new SQLFeatureNotSupportedException("setNetworkTimeout is not supported");
  }

  @Override
  public void setSchema(String schema) throws SQLException {
    throw new SQLFeatureNotSupportedException("setSchema is not supported");
  }

  private ProcessConnection getProcessConnection(String databaseName) {
    // the list is shared by all connections, so it is walked and extended under one lock
    synchronized (RemConnection.class) {
      // Walks the list for an exact, case-sensitive name match; when there is none, a new record
      // is pushed at the head and stored in the field as well as returned.
      processConnection = processConnections;
      while (processConnection != null && !processConnection.isThisDatabase(databaseName)) {
        processConnection = processConnection.getNext();
      }
      if (processConnection == null) {
        processConnections = processConnection = new ProcessConnection(databaseName, processConnections);
      }
      return processConnection;
    }
  }

  /**
   * One node per database name in a singly linked list; each holds its own list of commit marks,
   * one per node id, and the UUID the server last reported.
   */
  private static class ProcessConnection {
    private final String dbName;
    private final ProcessConnection next;
    // transaction high water marks
    private LastCommitInfo infos;
    private UUID databaseUUId;

    private ProcessConnection(String dbName, ProcessConnection next) {
      this.dbName = dbName;
      this.next = next;
    }

    public void setDatabaseUUId(UUID databaseUUId) {
      // When a different UUID arrives, every mark has its sequence and transaction id set to zero,
      // so the next positive setLast for any node replaces it; the first UUID stored resets
      // nothing.
      if (this.databaseUUId != null && !this.databaseUUId.equals(databaseUUId)) {
        // when the DatabaseUUId changes, reset all the lastCommitInfo
        for (LastCommitInfo lastCommitInfo = infos; lastCommitInfo != null; lastCommitInfo = lastCommitInfo.next) {
          lastCommitInfo.reset();
        }
      }
      this.databaseUUId = databaseUUId;
    }

    public String getDatabaseUUId() {
      return databaseUUId == null ? null : databaseUUId.toString();
    }

    /**
     * A record with a null name never matches.
     */
    public boolean isThisDatabase(String database) {
      if (dbName != null) {
        return dbName.equals(database);
      }
      return false;
    }

    public ProcessConnection getNext() {
      return next;
    }

    public void setLast(long lastTxnId, int nodeId, long commitSequence) {
      // Any non-positive transaction id, node id or sequence is ignored, so such values never
      // create an entry.
      if (commitSequence <= 0 || lastTxnId <= 0 || nodeId <= 0) {
        return;
      }
      // Looks up the node without the lock, then again under it before creating, so concurrent
      // callers for the same node end up with one entry at the head of the list.
      LastCommitInfo lastCommitInfo = getCommitInfo(nodeId);
      if (lastCommitInfo == null) {
        synchronized (this) {
          lastCommitInfo = getCommitInfo(nodeId);
          if (lastCommitInfo == null) {
            infos = lastCommitInfo = new LastCommitInfo(infos);
          }
        }
      }
      lastCommitInfo.setLast(lastTxnId, nodeId, commitSequence);
    }

    public String getLastCommitInfo() {
      StringBuilder lastCommitParam = new StringBuilder();
      // Builds the count followed by the entries oldest first; with node 2 added before node 5 it
      // gives "2;" then node 2's three values, then node 5's, and an empty list gives "0;".
      getLastCommitInfo(lastCommitParam, infos, 0);
      return lastCommitParam.toString();
    }

    private void getLastCommitInfo(StringBuilder lastCommitParam, LastCommitInfo lastCommitInfo, int size) {
      if (lastCommitInfo == null) {
        lastCommitParam.append(Integer.toString(size));
        lastCommitParam.append(LAST_INFO_SEPARATOR);
      } else {
        // Recursing before appending reverses the head-first list, and the count is known only
        // once the end is reached, which is why it comes first.
        getLastCommitInfo(lastCommitParam, lastCommitInfo.next, ++size);
        lastCommitInfo.getLastCommitInfo(lastCommitParam);
      }
    }

    private LastCommitInfo getCommitInfo(int nodeId) {
      // Linear search by node id; the list has one entry per node seen.
      for (LastCommitInfo info = infos; info != null; info = info.next) {
        if (info.nodeId == nodeId) {
          return info;
        }
      }
      return null;
    }

    private static class LastCommitInfo {
      private long transactionId;
      private long commitSequence;
      private int nodeId;
      private final LastCommitInfo next;

      LastCommitInfo(LastCommitInfo next) {
        this.next = next;
      }

      synchronized void setLast(long lastTxnId, int nodeId, long commitSequence) {
        // Only a larger commit sequence replaces the stored values, so out-of-order reports keep
        // the newest one.
        if (commitSequence > this.commitSequence) {
          this.transactionId = lastTxnId;
          this.commitSequence = commitSequence;
          this.nodeId = nodeId;
        }
      }

      /**
       * The node id is kept, so a reset entry still appears in the string with zero transaction id
       * and sequence.
       */
      synchronized void reset() {
        this.commitSequence = 0;
        this.transactionId = 0;
      }

      synchronized void getLastCommitInfo(StringBuilder lastCommitParam) {
        // Appends the transaction id, node id and commit sequence, each followed by the separator.
        lastCommitParam.append(Long.toString(transactionId));
        lastCommitParam.append(LAST_INFO_SEPARATOR);
        lastCommitParam.append(Integer.toString(nodeId));
        lastCommitParam.append(LAST_INFO_SEPARATOR);
        lastCommitParam.append(Long.toString(commitSequence));
        lastCommitParam.append(LAST_INFO_SEPARATOR);
      }
    }
  }
}
