/*
 * Answers JDBC metadata questions for one RemConnection in three ways. Catalog queries send a
 * message carrying string arguments and have the connection turn the reply into a result set.
 * Yes-or-no questions read one integer from the reply. The product name, versions and default
 * isolation are fetched once by a single message and kept in fields. Driver name and versions,
 * URL, user, and the supported result set type, concurrency and holdability are answered without a
 * message built here. Each request is built on a fresh RemEncodedStream using the connection's
 * protocol version, and its reply is read from that same stream object.
 */
package com.bridarix.jdbc;

import com.bridarix.impl.Configuration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * DatabaseMetaData of a RemConnection. The calls that have a message of their own ask the server
 * and read its answer as a result set; what the driver knows itself it answers without a round
 * trip.
 */
public class RemDatabaseMetaData implements DatabaseMetaData {
  private final RemConnection connection;
  /**
   * Stays null until getDatabaseMetaData reads a DbmbProductName, and serves as the marker that
   * the product fields are loaded. The four fields below keep 0 until then, or if the reply leaves
   * them out.
   */
  private String productName;
  private String productVersion;
  private int majorVersion;
  private int minorVersion;
  private int defaultTransactionIsolation;

  /**
   * Package-private, so only code in com.bridarix.jdbc builds one; every request goes through the
   * connection kept here.
   */
  RemDatabaseMetaData(RemConnection connection) {
    this.connection = connection;
  }

  /**
   * Starts a message followed by its string arguments, in the order the server reads them.
   */
  private EncodedDataStream startMessage(int message, String... arguments) {
    // Each request gets its own stream and buffer; the connection's protocol version is read again
    // each time one is built.
    EncodedDataStream dataStream = new RemEncodedStream(connection.protocolVersion);
    dataStream.startMessage(message);
    for (String argument : arguments) {
      // A null argument goes out as a NULL item through encodeString, so the server gets the same
      // number of items whether or not a pattern was given.
      dataStream.encodeString(argument);
    }
    return dataStream;
  }

  private ResultSet getResultSet(EncodedDataStream dataStream) throws SQLException {
    // The reply is read from the same stream object that carried the request;
    // createMetaDataResultSet consumes it from there.
    connection.sendAndReceive(dataStream);
    return connection.createMetaDataResultSet(dataStream);
  }

  private boolean getBoolean(EncodedDataStream dataStream) throws SQLException {
    connection.sendAndReceive(dataStream);
    // The answer is one integer item read through getInt, so an INT, LONG or BOOLEAN item all
    // work, and any nonzero value gives true.
    return dataStream.getInt() != 0;
  }

  /**
   * Reads the product's name and versions once: message 33 answers action codes, each followed by
   * its value, up to DbmbFini.
   */
  private synchronized void getDatabaseMetaData() throws SQLException {
    // synchronized plus this check makes concurrent first callers send the message once. A reply
    // without DbmbProductName leaves productName null, so the next call asks again.
    if (productName != null) {
      return;
    }
    EncodedDataStream dataStream = startMessage(ClientProtocol.GetDatabaseMetaData);
    connection.sendAndReceive(dataStream);
    // The reply is a run of action codes, each read as an int and followed by the value that
    // action names, ending at DbmbFini. For example: DbmbProductName and a string,
    // DbmbDatabaseMajorVersion and an int, then DbmbFini. Actions may come in any order, and a
    // repeated action overwrites its field.
    for (int action = dataStream.getInt(); action != ClientProtocol.DbmbFini; action = dataStream.getInt()) {
      switch (action) {
      case ClientProtocol.DbmbProductName:
        productName = dataStream.getString();
        break;
      case ClientProtocol.DbmbProductVersion:
        productVersion = dataStream.getString();
        break;
      case ClientProtocol.DbmbDatabaseMinorVersion:
        minorVersion = dataStream.getInt();
        break;
      case ClientProtocol.DbmbDatabaseMajorVersion:
        majorVersion = dataStream.getInt();
        break;
      case ClientProtocol.DbmbDefaultTransactionIsolation:
        defaultTransactionIsolation = dataStream.getInt();
        break;
      default:
        // An unknown action stops the read because the type of its value cannot be known, and
        // every item after it would be misread.
        throw new SQLException("Unknown database metadata action " + action);
      }
    }
  }

  @Override
  public String getDatabaseProductName() throws SQLException {
    getDatabaseMetaData();
    return productName;
  }

  @Override
  public String getDatabaseProductVersion() throws SQLException {
    getDatabaseMetaData();
    return productVersion;
  }

  @Override
  public int getDatabaseMajorVersion() throws SQLException {
    getDatabaseMetaData();
    return majorVersion;
  }

  @Override
  public int getDatabaseMinorVersion() throws SQLException {
    getDatabaseMetaData();
    return minorVersion;
  }

  @Override
  public int getDefaultTransactionIsolation() throws SQLException {
    getDatabaseMetaData();
    return defaultTransactionIsolation;
  }

  @Override
  public String getDriverName() throws SQLException {
    // Answered locally with a fixed name; no message is sent.
    return "BridaRix JDBC Driver";
  }

  @Override
  public String getDriverVersion() throws SQLException {
    return Configuration.SERVER_VERSION;
  }

  @Override
  public int getDriverMajorVersion() {
    // Read from Configuration, the same constants Driver.getMajorVersion and getMinorVersion
    // return, so the driver and its metadata report the same numbers.
    return Configuration.SERVER_VERSION_MAJOR;
  }

  @Override
  public int getDriverMinorVersion() {
    return Configuration.SERVER_VERSION_MINOR;
  }

  @Override
  public Connection getConnection() throws SQLException {
    return connection;
  }

  @Override
  public String getURL() throws SQLException {
    // Taken from the connection object rather than from a message built in this class.
    return connection.getConnectionURL();
  }

  @Override
  public String getUserName() throws SQLException {
    return connection.getUserName();
  }

  @Override
  public int getResultSetHoldability() throws SQLException {
    // Only CLOSE_CURSORS_AT_COMMIT is reported, and supportsResultSetHoldability accepts only that
    // value.
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  @Override
  public boolean supportsResultSetHoldability(int holdability) throws SQLException {
    return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  @Override
  public boolean supportsResultSetType(int type) throws SQLException {
    // Only forward-only result sets are claimed; together with supportsResultSetConcurrency, the
    // one accepted combination is TYPE_FORWARD_ONLY with CONCUR_READ_ONLY.
    return type == ResultSet.TYPE_FORWARD_ONLY;
  }

  @Override
  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
    return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
  }

  @Override
  public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.SupportsTransactionIsolation);
    // The level follows the message number as an INT item, not a string, so it is added after
    // startMessage instead of being passed as an argument.
    dataStream.encodeInt(level);
    return getBoolean(dataStream);
  }

  @Override
  public boolean allProceduresAreCallable() throws SQLException {
    // Only the message number is sent, and the answer is one integer.
    return getBoolean(startMessage(ClientProtocol.AllProceduresAreCallable));
  }

  @Override
  public boolean allTablesAreSelectable() throws SQLException {
    return getBoolean(startMessage(ClientProtocol.AllTablesAreSelectable));
  }

  @Override
  public ResultSet getCatalogs() throws SQLException {
    // Sent without arguments; the whole reply becomes the result set.
    return getResultSet(startMessage(ClientProtocol.GetCatalogs));
  }

  @Override
  public ResultSet getSchemas() throws SQLException {
    // Delegates with two nulls, which go out as NULL items, so both overloads send the same
    // message.
    return getSchemas(null, null);
  }

  @Override
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetSchemas, catalog, schemaPattern));
  }

  /**
   * The types follow as a count and the names; a count of 0 stands for null, all types.
   */
  @Override
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
      throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.GetTables, catalog, schemaPattern, tableNamePattern);
    // An empty array also sends a count of 0, the same as null. For types {"TABLE", "VIEW"} the
    // message holds catalog, schemaPattern and tableNamePattern, then the INT 2, "TABLE" and
    // "VIEW".
    dataStream.encodeInt(types == null ? 0 : types.length);
    if (types != null) {
      for (String type : types) {
        dataStream.encodeString(type);
      }
    }
    return getResultSet(dataStream);
  }

  @Override
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
      throws SQLException {
    // Four string items in the order catalog, schemaPattern, tableNamePattern, columnNamePattern;
    // a null pattern becomes a NULL item.
    return getResultSet(startMessage(ClientProtocol.GetColumns, catalog, schemaPattern, tableNamePattern,
        columnNamePattern));
  }

  @Override
  public ResultSet getTableTypes() throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetTableTypes));
  }

  @Override
  public ResultSet getTypeInfo() throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetTypeInfo));
  }

  @Override
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    // catalog, schema and table go as three string items; getImportedKeys, getExportedKeys and
    // getVersionColumns use the same layout with their own message numbers.
    return getResultSet(startMessage(ClientProtocol.GetPrimaryKeys, catalog, schema, table));
  }

  @Override
  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetImportedKeys, catalog, schema, table));
  }

  @Override
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetExportedKeys, catalog, schema, table));
  }

  @Override
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
      String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    // Six string items: the parent catalog, schema and table first, then the same three for the
    // foreign side.
    return getResultSet(startMessage(ClientProtocol.GetCrossReference, parentCatalog, parentSchema, parentTable,
        foreignCatalog, foreignSchema, foreignTable));
  }

  @Override
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
      throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.GetIndexInfo, catalog, schema, table);
    // The two flags follow the names as BOOLEAN items, unique first, then approximate.
    dataStream.encodeBoolean(unique);
    dataStream.encodeBoolean(approximate);
    return getResultSet(dataStream);
  }

  @Override
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
      throws SQLException {
    // The same three-pattern layout as getTables, without the count and type list.
    return getResultSet(startMessage(ClientProtocol.GetProcedures, catalog, schemaPattern, procedureNamePattern));
  }

  @Override
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
      String columnNamePattern) throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetProcedureColumns, catalog, schemaPattern,
        procedureNamePattern, columnNamePattern));
  }

  @Override
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
      throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetFunctions, catalog, schemaPattern, functionNamePattern));
  }

  @Override
  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
      String columnNamePattern) throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetFunctionColumns, catalog, schemaPattern,
        functionNamePattern, columnNamePattern));
  }

  @Override
  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
      throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetTablePrivileges, catalog, schemaPattern, tableNamePattern));
  }

  @Override
  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
      throws SQLException {
    // Here only the column name is a pattern; catalog, schema and table go first as plain names,
    // in the order the server reads them.
    return getResultSet(startMessage(ClientProtocol.GetColumnPrivileges, catalog, schema, table,
        columnNamePattern));
  }

  @Override
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
      throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetSuperTables, catalog, schemaPattern, tableNamePattern));
  }

  @Override
  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)
      throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetSuperTypes, catalog, schemaPattern, typeNamePattern));
  }

  @Override
  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
      String attributeNamePattern) throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetAttributes, catalog, schemaPattern, typeNamePattern,
        attributeNamePattern));
  }

  /**
   * The types follow as a count and the type codes; a count of 0 stands for null, all types.
   */
  @Override
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
      throws SQLException {
    EncodedDataStream dataStream = startMessage(ClientProtocol.GetUDTs, catalog, schemaPattern, typeNamePattern);
    // Like getTables, but each type code goes as an INT item: {java.sql.Types.STRUCT} sends a
    // count of 1 followed by that code. An empty array sends 0, the same as null.
    dataStream.encodeInt(types == null ? 0 : types.length);
    if (types != null) {
      for (int type : types) {
        dataStream.encodeInt(type);
      }
    }
    return getResultSet(dataStream);
  }

  @Override
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    return getResultSet(startMessage(ClientProtocol.GetVersionColumns, catalog, schema, table));
  }

  @Override
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
      throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
      String columnNamePattern) throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return false;
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Returns null for any interface, in line with isWrapperFor answering false for all of them.
    return null;
  }

  @Override
  public boolean isReadOnly() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean nullsAreSortedHigh() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean nullsAreSortedLow() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean nullsAreSortedAtStart() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean nullsAreSortedAtEnd() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean usesLocalFiles() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean usesLocalFilePerTable() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean storesUpperCaseIdentifiers() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean storesLowerCaseIdentifiers() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean storesMixedCaseIdentifiers() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public String getIdentifierQuoteString() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public String getSQLKeywords() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public String getNumericFunctions() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public String getStringFunctions() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public String getSystemFunctions() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public String getTimeDateFunctions() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public String getSearchStringEscape() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public String getExtraNameCharacters() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsColumnAliasing() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean nullPlusNonNullIsNull() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsConvert() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsTableCorrelationNames() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsDifferentTableCorrelationNames() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsExpressionsInOrderBy() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsOrderByUnrelated() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsGroupBy() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsGroupByUnrelated() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsGroupByBeyondSelect() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsLikeEscapeClause() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsMultipleResultSets() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsMultipleTransactions() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsNonNullableColumns() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsMinimumSQLGrammar() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsCoreSQLGrammar() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsExtendedSQLGrammar() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsANSI92FullSQL() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsOuterJoins() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsFullOuterJoins() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsLimitedOuterJoins() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public String getSchemaTerm() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public String getProcedureTerm() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public String getCatalogTerm() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public boolean isCatalogAtStart() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public String getCatalogSeparator() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public boolean supportsSchemasInDataManipulation() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsPositionedDelete() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsPositionedUpdate() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsSelectForUpdate() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsStoredProcedures() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsSubqueriesInComparisons() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsSubqueriesInExists() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsSubqueriesInIns() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsCorrelatedSubqueries() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsUnion() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsUnionAll() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public int getMaxBinaryLiteralLength() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxCharLiteralLength() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxColumnNameLength() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxColumnsInGroupBy() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxColumnsInIndex() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxColumnsInOrderBy() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxColumnsInSelect() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxColumnsInTable() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxConnections() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxCursorNameLength() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxIndexLength() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxSchemaNameLength() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxProcedureNameLength() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxCatalogNameLength() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxRowSize() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public int getMaxStatementLength() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxStatements() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxTableNameLength() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxTablesInSelect() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getMaxUserNameLength() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public boolean supportsTransactions() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean ownUpdatesAreVisible(int type) throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean ownDeletesAreVisible(int type) throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean ownInsertsAreVisible(int type) throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean othersUpdatesAreVisible(int type) throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean othersDeletesAreVisible(int type) throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean othersInsertsAreVisible(int type) throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean updatesAreDetected(int type) throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean deletesAreDetected(int type) throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean insertsAreDetected(int type) throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsBatchUpdates() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsSavepoints() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsNamedParameters() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsMultipleOpenResults() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsGetGeneratedKeys() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public int getJDBCMajorVersion() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getJDBCMinorVersion() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public int getSQLStateType() throws SQLException {
    Utils.notYetImplemented();
    return 0;
  }

  @Override
  public boolean locatorsUpdateCopy() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean supportsStatementPooling() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public RowIdLifetime getRowIdLifetime() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }

  @Override
  public ResultSet getClientInfoProperties() throws SQLException {
    Utils.notYetImplemented();
    return null;
  }

  @Override
  public boolean generatedKeyAlwaysReturned() throws SQLException {
    Utils.notYetImplemented();
    return false;
  }
}
