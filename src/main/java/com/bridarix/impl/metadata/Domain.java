package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * @see Metadata
 * 
 * Defines metadata associated with a domain within a schema.
 *
 */
public class Domain extends Type {

	Schema schema;
	Database database;
	
	/**
	 * Creates a Domain metadata object from a preloaded XML object.
	 * 
	 * @param schema The parent schema.
	 * @param xml The preloaded XML object, used to marshall metadata..
	 * @throws XmlException
	 */
	public Domain(Schema schema, Tag xml) throws XmlException {
		this.schema = schema;
		// name is read without a default. The other attributes keep their current values when
		// absent.
		name = xml.getAttribute("name");
		type = xml.getIntAttribute("type", type);
		sqlType = xml.getIntAttribute("sql_type", sqlType);
		columnSize = xml.getIntAttribute("column_size", columnSize);
		scale = xml.getIntAttribute("scale", scale);
		displaySize = xml.getIntAttribute("display_size", displaySize);
		defaultValue = xml.getAttribute("default_value", defaultValue);
		collationSequence = xml.getAttribute("collationSequence", collationSequence);
	}

	/**
	 * Creates a domain object from a JDBC result set.
	 * 
	 * @param schema The schema to which this domain belongs.
	 * @param resultSet The JDBC result set from which this domain will be read.
	 * @throws SQLException
	 */
	public Domain(Schema schema, ResultSet resultSet) throws SQLException {
		this.schema = schema;
		// Columns are read by position and must follow the select list in findDomains. For
		// example, column 5 is precision and column 6 is flags.
		int n = 1;
		name = resultSet.getString(n++);
		type = resultSet.getInt(n++);
		columnSize = resultSet.getInt(n++);
		scale = resultSet.getInt(n++);
		precision = resultSet.getInt(n++);
		// The value is discarded, but n still advances so the later columns line up.
		resultSet.getInt(n++);		// flags
		defaultValue = resultSet.getString(n++);
		collationSequence = resultSet.getString(n++);
	}
	
	/**
	 * The caller owns the returned statement and must close it. Rows come back ordered by
	 * domainName.
	 */
	public static PreparedStatement findDomains(Connection connection, String schema) throws SQLException {
		PreparedStatement statement = connection.prepareStatement("select domainName, dataType, length, scale, precision, flags, defaultValue, collationSequence from system.domains where schema=? order by domainName");
		statement.setString(1, schema);
		return statement;
	}

	@Override
	public void delete() {
	}

	@Override
	public void populate() throws SQLException {
	}

	@Override
	public void populateAll() throws SQLException {
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Generates a string used to edit the domain definition.
	 * 
	 * @return The edit string.
	 */
	@Override
	public String getEditText() {
		StringBuilder text = new StringBuilder();
		// Produces "upgrade domain <schema>." followed by the text the superclass appends for the
		// field.
		text.append("upgrade domain ");
		text.append(schema.schemaName);
		text.append(".");
		getFieldText(text);
		return text.toString();
	}

	@Override
	public void genXML(Tag parent) {
		// Written under a "Domain" tag.
		genXML("Domain", parent);
	}
}
