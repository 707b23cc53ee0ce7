/*
 * Runs a fixed sequence of JDBC checks against one database, sharing a single connection field
 * across all steps. main stores the four arguments and connects through DriverManager with
 * autocommit off. populate then drops the schema and builds the sample table that
 * testResultSetMetaData later reads. testConnection switches the connection to autocommit, which
 * holds for later steps except inside testSavepoints, which turns it off and restores it; after
 * closing, testDataSource opens a new connection and testConnection runs again on it. A failed
 * check calls error, whose SQLException reaches main, is printed, and skips every later step.
 */
package com.bridarix.jdbc.test;

import com.bridarix.impl.util.DisplayResultSet;
import com.bridarix.jdbc.DataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Properties;

public class Test {
	/*
	 * Test connections
	 */
	private String url;
	private String username;
	private String password;
	private String schema;
	/**
	 * Shared by every test method; connect sets it first and testDataSource replaces it after
	 * closeConnection.
	 */
	private Connection connection;

	public static void main(String[] args) throws Exception {
		// Exactly four arguments are required; otherwise the usage line is printed and nothing
		// runs.
		if (args.length != 4) {
			System.err
					.println("Expected parameters <url, i.e. jdbc:com.bridarix://{broker1},{broker2},.../{database}> <username> <password> <schema>");
			return;
		}

		try {
			Test test = new Test();
			test.setUrl(args[0]);
			test.setUsername(args[1]);
			test.setPassword(args[2]);
			test.setSchema(args[3]);
			test.connect();
			test.populate();
			test.testConnection();
			test.testResultSetMetaData();
			test.testStatements();
			test.testTimestamps();
			test.testGeneratedKeys();
			test.testSavepoints();
			test.testTypes();
			test.testBooleans();
			test.closeConnection();
			test.testDataSource();
			test.testConnection();
			test.closeConnection();
			System.out.println("Test executed successfully");
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	private void testDataSource() {
		try {
			Properties properties = new Properties();
			properties.put("url", getUrl());
			properties.put("defaultAutoCommit", "false");
			DataSource ds = new DataSource(properties);
			// If getConnection throws, the exception is printed and the field still holds the
			// connection closed just before.
			connection = ds.getConnection(getUsername(), getPassword());
		} catch (SQLException e) {
			System.out.println(e);
		}
	}

	private void testBooleans() throws SQLException, IOException {
		Statement statement = connection.createStatement();
		// Two rows pair each boolean with its text form so the display shows the stored boolean
		// next to the string.
		statement.executeUpdate("create table booleans (b boolean, s string)");
		PreparedStatement preparedStatement = connection
				.prepareStatement("insert into booleans (b, s) values (?, ?)");
		preparedStatement.setBoolean(1, true);
		preparedStatement.setString(2, "true");
		preparedStatement.executeUpdate();
		preparedStatement.setBoolean(1, false);
		preparedStatement.setString(2, "false");
		preparedStatement.executeUpdate();
		preparedStatement.close();

		ResultSet resultSet = statement.executeQuery("select * from booleans");
		display(resultSet);
		resultSet.close();
		statement.close();
	}

	private void testTypes() throws SQLException, IOException {
		double d = 123.456;
		long bits = Double.doubleToLongBits(d);
		Double.longBitsToDouble(bits);
		Statement statement = connection.createStatement();
		statement.executeUpdate("create table types (d double, f float, today date)");
		PreparedStatement preparedStatement = connection
				.prepareStatement("insert into types (d, f, today) values (?, ?, ?)");

		preparedStatement.setDouble(1, 123.456);
		// setDouble also fills the float column f, and the date column gets a string, leaving its
		// parsing to the database.
		preparedStatement.setDouble(2, 123.456);
		preparedStatement.setString(3, "4-3-2011");
		preparedStatement.executeUpdate();
		preparedStatement.close();

		ResultSet resultSet = statement.executeQuery("select * from types");
		display(resultSet);
		resultSet.close();
		statement.close();
	}

	private void testSavepoints() throws SQLException, IOException {
		boolean autoCommit = connection.getAutoCommit();
		connection.setAutoCommit(false);
		Statement statement = connection.createStatement();
		statement.executeUpdate("create table sp (savepoint number)");
		PreparedStatement ps = connection
				.prepareStatement("insert into sp (savepoint) values (?)");

		Savepoint sp = null;
		// The savepoint is taken before inserting 3, so rolling back to it undoes rows 3 and 4 and
		// the select should show 0, 1 and 2.
		for (int i = 0; i < 5; i++) {
			if (i == 3)
				sp = connection.setSavepoint();
			ps.setInt(1, i);
			ps.executeUpdate();
		}
		connection.rollback(sp);
		ResultSet resultSet = statement.executeQuery("select * from sp");
		display(resultSet);
		resultSet.close();
		statement.close();
		// autoCommit was true here since testConnection set it; under JDBC, switching autocommit
		// back on commits the open transaction, including the sp table.
		connection.setAutoCommit(autoCommit);
	}

	private void testGeneratedKeys() throws SQLException, IOException {
		Statement statement = connection.createStatement();
		statement
				.executeUpdate("create table keys (pk number generated always as identity primary key, n number)");
		// Keys are requested three ways, by flag, by column index 1 and by the name pk, each
		// inserting one more row with n = 123.
		statement.execute("insert into keys (n) values (123)",
				Statement.RETURN_GENERATED_KEYS);
		ResultSet resultSet = statement.getGeneratedKeys();
		display(resultSet);
		resultSet.close();

		int[] columns = { 1 };
		statement.execute("insert into keys (n) values (123)", columns);
		resultSet = statement.getGeneratedKeys();
		display(resultSet);
		resultSet.close();

		String[] names = { "pk" };
		statement.execute("insert into keys (n) values (123)", names);
		resultSet = statement.getGeneratedKeys();
		display(resultSet);
		resultSet.close();
		statement.close();

		PreparedStatement pstmt = connection.prepareStatement(
				"insert into keys (n) values (?)",
				Statement.RETURN_GENERATED_KEYS);
		// Five batched inserts with n from 0 to 4; the keys result set is read once after
		// executeBatch.
		for (int i = 0; i < 5; i++) {
			pstmt.setInt(1, i);
			pstmt.addBatch();
		}
		pstmt.executeBatch();
		resultSet = pstmt.getGeneratedKeys();
		display(resultSet);
		resultSet.close();
		pstmt.close();
	}

	private void testTimestamps() throws SQLException, IOException {
		Statement statement = connection.createStatement();
		statement.executeUpdate("create table timestamps (d date, t timestamp)");
		// The three rows give the timestamp column no time, whole seconds and milliseconds, so the
		// display covers each precision.
		statement
				.executeUpdate("insert into timestamps values ('3/20/2011', '3/20/2011')");
		statement
				.executeUpdate("insert into timestamps values ('3/20/2011', '3/20/2011 13:04:00')");
		statement
				.executeUpdate("insert into timestamps values ('3/20/2011', '3/20/2011 13:04:00.123')");
		ResultSet resultSet = statement
				.executeQuery("select * from timestamps");
		display(resultSet);
		resultSet.close();
		statement.close();
	}

	private void populate() throws SQLException {
		Statement statement = connection.createStatement();
		// The schema named in the arguments is dropped with cascade first, and every table below
		// is then created without a schema prefix.
		statement.execute("drop schema " + getSchema() + " cascade");
		statement.execute("create table sample (n int, s string)");
		int result = statement
				.executeUpdate("insert into sample (n, s) values (123, 'one two three')");
		if (result != 1)
			error("bad update count");

		ResultSet resultSet = statement.executeQuery("select * from sample");
		if (resultSet.next()) {
			if (resultSet.getInt(1) != 123
					|| !resultSet.getString(2).equals("one two three"))
				error("bad retrieval");
			if (resultSet.next())
				error("extraneous record found");
		} else
			error("record not found");
		resultSet.close();

		// Autocommit is off from connect, so this commit makes the first row permanent before the
		// second insert.
		connection.commit();

		statement
				.executeUpdate("insert into sample (n, s) values (456, 'four five six')");
		resultSet = statement.executeQuery("select * from sample");

		// Inside the open transaction the uncommitted second row is visible, giving 2; after
		// rollback only the committed row is left, giving 1.
		result = countRecords(resultSet);
		if (result != 2)
			error("insert disappeared");

		connection.rollback();
		resultSet = statement.executeQuery("select * from sample");

		result = countRecords(resultSet);
		if (result != 1)
			error("rollback failed");
		statement.close();
	}

	private void testResultSetMetaData() throws SQLException {
		Statement statement = connection.createStatement();
		ResultSet resultSet = statement
				.executeQuery("select n as number, s as string from sample");
		ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
		int ncols = resultSetMetaData.getColumnCount();
		// Column indexes run from 1 to the count; each getter's result is discarded, so the check
		// is only that none throws for the aliased columns.
		for (int i = 1; i <= ncols; i++) {
			resultSetMetaData.getCatalogName(i);
			resultSetMetaData.getColumnDisplaySize(i);
			resultSetMetaData.getColumnLabel(i);
			resultSetMetaData.getColumnName(i);
			resultSetMetaData.getColumnType(i);
			resultSetMetaData.getColumnTypeName(i);
			resultSetMetaData.getPrecision(i);
			resultSetMetaData.getScale(i);
			resultSetMetaData.getSchemaName(i);
			resultSetMetaData.getTableName(i);
			resultSetMetaData.isAutoIncrement(i);
			resultSetMetaData.isCaseSensitive(i);
			resultSetMetaData.isCurrency(i);
			resultSetMetaData.isDefinitelyWritable(i);
			resultSetMetaData.isNullable(i);
			resultSetMetaData.isReadOnly(i);
			resultSetMetaData.isSearchable(i);
			resultSetMetaData.isSigned(i);
			resultSetMetaData.isWritable(i);
		}
		resultSet.close();

		statement.close();
	}

	/**
	 * Consumes and closes the result set, so it cannot be read again afterwards.
	 */
	private int countRecords(ResultSet resultSet) throws SQLException {
		int count = 0;
		while (resultSet.next())
			count++;
		resultSet.close();
		return count;
	}

	/**
	 * Commit first so pending work is not left open when the connection closes. In autocommit mode
	 * there is nothing to commit.
	 */
	private void closeConnection() throws SQLException {
		if (!connection.getAutoCommit())
			connection.commit();
		connection.close();
	}

	private void testStatements() throws SQLException, IOException {
		PreparedStatement preparedStatement = connection
				.prepareStatement("select schema, tablename, tableId from system.tables where schema=? order by schema, tablename");
		// Filters system.tables to the SYSTEM schema; the cursor name is set before execute runs
		// the query.
		preparedStatement.setString(1, "SYSTEM");
		preparedStatement.setCursorName("xyzzy");
		preparedStatement.execute();
		ResultSet resultSetTables = preparedStatement.getResultSet();
		display(resultSetTables);
		resultSetTables.close();
		preparedStatement.close();
	}

	private void display(ResultSet resultSet) throws IOException,
			SQLException {
		DisplayResultSet drs = new DisplayResultSet(resultSet, 0);
		drs.displayHeader(System.out);
		drs.display(System.out);
	}

	private void testConnection() throws SQLException, IOException {
		// Forces autocommit on and reads it back, failing through error if the driver still
		// reports false.
		connection.setAutoCommit(true);
		boolean status = connection.getAutoCommit();
		if (!status)
			error("setAutoCommit(true) failed");

		connection.clearWarnings();
		// These calls discard their results; they only check that each call completes without an
		// exception.
		connection.getTransactionIsolation();
		connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		connection.isReadOnly();
		connection.setReadOnly(false);

		DatabaseMetaData dbmd = connection.getMetaData();
		dbmd.getDatabaseProductName();
		ResultSet resultSet = dbmd.getTableTypes();
		while (resultSet.next())
			System.out.printf("  %s\n", resultSet.getString(1));
		resultSet.close();
		// Catalog pattern %, schema system and table tables, with a null column pattern, which
		// JDBC treats as no column filter.
		resultSet = dbmd.getColumns("%", "system", "tables", null);
		DisplayResultSet displayResultSet = new DisplayResultSet(resultSet, 0);
		displayResultSet.displayHeader(System.out);
		displayResultSet.display(System.out);
		resultSet.close();
		try {
			// Preparing invalid SQL is expected to throw; the caught exception is printed and the
			// run continues.
			connection.prepareStatement("this is a syntax error");
		} catch (SQLException e) {
			System.out.printf("Anticipated syntax error: %s\n", e.toString());
		}
	}

	/**
	 * On SQLException the error goes to main, which prints it and runs no further step.
	 */
	public void connect() throws Exception {
		try {

			// Loading the driver class before DriverManager.getConnection lets DriverManager find
			// it for the url.
			Class.forName("com.bridarix.jdbc.Driver");
			Properties properties = new Properties();
			properties.put("user", getUsername());
			properties.put("password", getPassword());
			properties.put("schema", getSchema());
			connection = DriverManager.getConnection(getUrl(), properties);
			// Autocommit is turned off so populate's commit and rollback act on a real
			// transaction.
			connection.setAutoCommit(false);

		} catch (SQLException e) {
			throw e;
		}
	}

	void error(String text) throws SQLException {
		// Every failed check ends here; the message is the prefix plus the given text, with no
		// space between.
		throw new SQLException("Test failure:" + text);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
}
