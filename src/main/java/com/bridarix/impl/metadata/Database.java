package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

/**
 * Defines metadata associated with a database.
 * Used to access connections to a BridaRix database.
 * 
 * A Database has a list of schemas.
 * Typically, one of the schemas will be SYSTEM.
 */
public class Database extends Metadata {

	/**
	 * Attribute names shared by save and load. Both must use the same names or a saved connection
	 * will not reload.
	 */
	private static final String AUTOCOMMIT = "autocommit";
	private static final String PASSWORD = "password";
	private static final String ACCOUNT = "account";
	private static final String DATABASE = "database";

	public String connectionString;
	public String account;
	public String password;



	public Connection connection;
	public Connection systemConnection;
	public boolean autoCommit;

	public boolean isBridaRix;


	/**
	 * Filled either from XML in the Tag constructor or by populate. Kept in insertion order.
	 */
	LinkedList<Schema> schemas = new LinkedList<Schema>();

	/**
	 * Creates an empty BridaRix Database metadata object.
	 */
	public Database() {
		this.isBridaRix = true;
	}

	/**
	 * Creates a BridaRix Database metadata object using a preloaded Tag XML object.
	 * 
	 * @param xml The XML object used to populate the metadata database object.
	 * 
	 * @throws XmlException
	 */
	public Database(Tag xml) throws XmlException {
		this();
		// Only children named "Schema" become schemas. Any other tag is ignored.
		for ( Tag tag : xml ) {
			if ( tag.isNamed("Schema") )
				schemas.add(new Schema(this, tag));
		}
	}

	/**
	 * Returns the connection string associated with this database.
	 */
	@Override
	public String toString() {
		return connectionString == null ? "Database" : connectionString;
	}

	/**
	 * Returns a java.sql Connection for this database. 
	 * 
	 * @return the database connection.
	 */
	public Connection getConnection() {
		return this.connection;
	}

	/**
	 * Attaches to an existing database.
	 * 
	 * @param connectString The connect string for the database, <database>@[host]:<port>.
	 * @param accnt The account name for this connection.
	 * @param passwd The password for this connection.
	 * 
	 * @throws SQLException
	 */
	public void connect(String connectString, String accnt, String passwd) throws SQLException {
		Properties cp = new Properties();
		cp.put("user", accnt);
		cp.put("password", passwd);

		int at = connectString.indexOf('@');
		String database, broker;
		if ( at > 0 ) {
			database = connectString.substring(0, at);
			broker = connectString.substring(at+1);
		} else {
			database = connectString;
			broker = "";
		}
		String databaseUrl = "jdbc:com.bridarix://" + broker + "/" + database;
		Connection con = DriverManager.getConnection(databaseUrl, cp);

		// Fields are assigned only after the first connection succeeds. If getConnection throws,
		// the earlier state is left as it was; otherwise the earlier connections are closed.
		close();
		this.connectionString = connectString;
		this.account = accnt;
		this.password = passwd;
		this.connection = con;
		// Applies the stored flag. setAutoCommit or load can therefore set it before any
		// connection exists.
		this.connection.setAutoCommit(autoCommit);
		
		// A second connection to the same URL, used for metadata queries by populate and the list
		// classes. Its commits go through commitSystemTransaction. If this call throws, the user
		// connection above is already assigned.
		this.systemConnection = DriverManager.getConnection(databaseUrl, cp);
	}

	/**
	 * Closes the database connection.
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		// Each field is nulled after closing, so isActive turns false and a second close does
		// nothing.
		if ( connection != null ) {
			this.connection.close();
			this.connection = null;
		}
		if ( this.systemConnection != null ) {
			this.systemConnection.close();
			this.systemConnection = null;
		}
	}

	/**
	 * Attaches to an existing database.
	 * 
	 * @param connectString The database connect string, <database>@[host]:<port>.
	 * @param accnt The database account name.
	 * @param passwd The account password.
	 * 
	 * @throws SQLException
	 */
	public void attachDatabase(String connectString, String accnt, String passwd) throws SQLException {
		// Connect comes first, so a failed connect leaves the cached schemas in place. Only a
		// successful one clears them.
		connect(connectString, accnt, passwd);
		this.deleteChildren();
	}

	/**
	 * Checks whether this database is currently connected.
	 * @return true if connected, false otherwise.
	 */
	@Override
	public boolean isActive() {
		return this.connection != null;
	}

	/**
	 * Populates the metadata for the database.
	 * It reads metadata from the database connection.
	 * 
	 * @throws SQLException
	 */
	@Override
	public void populate() throws SQLException {
		// Needs a prior connect, because systemConnection is null until then.
		DatabaseMetaData databaseMetaData = this.systemConnection.getMetaData();
		databaseMetaData.getDatabaseProductName();

		// Get a list of schemas from the database.
		// For each schema, see if we currently have it in the schema cache.
		// If not, create it and add it to the list.
		// In all cases, mark the schema in the list to denote it as being current.
		ResultSet schemaResultSet = databaseMetaData.getSchemas();
		// Known schemas are kept and new ones are appended and announced. Schemas no longer
		// returned are neither removed nor marked here.
		while ( schemaResultSet.next() ) {
			String schemaName = schemaResultSet.getString(1);
			Schema schema = findSchema(schemaName);
			if ( schema == null ) {
				schema = new Schema(this, schemaName);
				schemas.add(schema);
				this.childAdded(schema);
			}
			schema.mark();
		}
		schemaResultSet.close();
	}

	/**
	 * Looks for a schema by name.
	 * The set of schemas is local to the database.
	 * 
	 * @param name The name of the schema to be searched for
	 * @return the schema if found, null otherwise.
	 */
	public Schema findSchema(String name) {
		// Exact, case-sensitive match, and the first match wins. A null name never matches.
		for ( Schema schema : schemas ) {
			if ( schema.schemaName.equals(name) )
				return schema;
		}
		return null;
	}

	/**
	 * Deletes the child schemas.
	 */
	void deleteChildren() {
		// Removes through the iterator so the list can shrink while it is walked. Each schema is
		// deleted before it is removed and reported.
		Iterator<Schema> iterator = schemas.iterator();
		while ( iterator.hasNext() ) {
			Schema schema = iterator.next();
			schema.delete();
			iterator.remove();
			this.childDeleted(schema);
		}
	}

	/**
	 * Does nothing!
	 */
	@Override
	public void delete() {
	}

	/**
	 * Adds this database to the XML tree, so it can be saved.
	 * 
	 * @param tag The tag onto which we will add our marshalled data.
	 */
	public void save(Tag tag) {
		// Nothing is written until a connection has been made. load then sees no database
		// attribute and does not attach.
		if ( connectionString != null ) {
			tag.addAttribute(DATABASE, this.connectionString);
			tag.addAttribute(ACCOUNT, this.account);
			tag.addAttribute(PASSWORD, this.password);
			tag.addAttribute(AUTOCOMMIT, this.autoCommit);
		}
	}

	/**
	 * Loads the metadata for the database from the XML object.
	 * After loading, we attach to the database.
	 * 
	 * @param tag The XML tag from which this object will be unmarshalled.
	 * @throws SQLException
	 */
	public void load(Tag tag) throws SQLException {
		String connectionString = tag.getAttribute(DATABASE, null);
		String account = tag.getAttribute(ACCOUNT, null);
		String password = tag.getAttribute(PASSWORD, null);
		// Auto-commit defaults to true when absent. It is read before attachDatabase so the new
		// connection picks it up.
		this.autoCommit = tag.getBooleanAttribute(AUTOCOMMIT, true);

		if ( connectionString != null ) {
			attachDatabase(connectionString, account, password);
		}
	}

	/**
	 * Returns a name for this database.
	 * 
	 * @return The name for this database.
	 */
	@Override
	public String getName() {
		return connectionString == null ? "Database" : connectionString;
	}
	
	/**
	 * Used when attachment to the database should be broken and reestablished.
	 * After the first connection now has been closed, it reconnects. 
	 * @throws SQLException 
	 */
	public void reconnect() throws SQLException {
		// Close errors are ignored so the reconnect still goes ahead. A connection that fails to
		// close is replaced by connect anyway.
		if ( this.connection != null ) {
			try {
				this.connection.close();
				this.connection = null;
			} catch ( SQLException e ) {
				// Ignore an error on close.
			}
		}
		if ( this.systemConnection != null ) {
			try {
				this.systemConnection.close();
				this.systemConnection = null;
			} catch ( SQLException e ) {
				// Ignore an error on close.
			}
		}
		// Reuses the stored credentials, so it needs an earlier successful connect or load.
		connect(this.connectionString, this.account, this.password);
	}

	/**
	 * Sets/resets auto-commit for the database.
	 * Uses the conditional on the connection.
	 * 
	 * @param autoCommit true for auto-commit, false for manual commit.
	 * @throws SQLException
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// Stored even when not connected, so the next connect applies it.
		this.autoCommit = autoCommit;
		if ( this.connection != null )
			this.connection.setAutoCommit(autoCommit);
	}

	/**
	 * Retrieves the state of auto-commit for this connection.
	 */
	public boolean getAutoCommit() {
		return this.autoCommit;
	}

	/**
	 * Commits any pending changes for this connection to the database.
	 * @throws SQLException 
	 */
	public void commit() throws SQLException {
		// Acts only on the user connection and does nothing when not connected. The system
		// connection is committed separately.
		if ( this.connection != null )
			this.connection.commit();
	}

	/**
	 * Rolls back any pending changes to the connection.
	 * @throws SQLException 
	 */
	public void rollback() throws SQLException {
		if ( this.connection != null )
			this.connection.rollback();
	}

	/**
	 * Returns the database connect string.
	 */
	public Object getConnectionString() {
		return this.connectionString;
	}

	@Override
	public Iterator iterator() {
		return new MetadataIterator(schemas);
	}
	
	
	/**
	 * Commits only the system connection. Errors are printed and thrown.
	 */
	public void commitSystemTransaction() throws SQLException {
		try {
			systemConnection.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Builds a detached "Database" tag without the schema named SYSTEM. genXML instead attaches to
	 * a parent and includes every schema.
	 */
	public Tag genUserXML() {
		Tag tag = TagFactory.createTag("Database");
		for ( Schema schema : schemas ) {
			if ( !schema.isNamed("SYSTEM") )
				schema.genXML(tag);
		}
		return tag;
	}

	@Override
	public void populateAll() throws SQLException {
		// populate runs first so newly found schemas are also filled in.
		populate();
		for ( Schema schema : schemas )
			schema.populateAll();
	}

	@Override
	public void genXML(Tag parentTag) {
		Tag tag = parentTag.addChild("Database");
		for ( Schema schema : schemas )
			schema.genXML(tag);
	}
}
