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
 * Defines metadata associated with a field within a table.
 *
 */
public class Field extends Type {
	Table table;
	Database database;
	boolean primaryKey;



	/**
	 * Creates a raw metadata object for a field.
	 * 
	 * @param tbl The parent table.
	 * @param name The name of the field.
	 */
	public Field(Table tbl, String name) {
		super(name);
		this.table = tbl;
		database = table.database;
	}

	/**
	 * Creates a Column metadata object from a JDBC DatabaseMetaData result set.
	 * 
	 * @param tbl The parent table which will contain the field.
	 * @param resultSet The JDBC result set  from which this field will be created.
	 * @throws SQLException
	 */
	public Field(Table tbl, ResultSet resultSet) throws SQLException {
		// Standard getColumns positions: 4 name, 5 SQL type, 6 type name, 7 size, 9 decimal
		// digits, 11 nullability. Nullability values 1 (nullable) and 2 (unknown) both count as
		// nullable.
		this.table = tbl;
		this.database = tbl.database;
		name = resultSet.getString(4);
		sqlType = resultSet.getInt(5);
		typeName = resultSet.getString(6);
		columnSize = resultSet.getInt(7);
		decimalDigits = resultSet.getInt(9);
		nullable = resultSet.getInt(11) != 0;
		// Read by label because it is not one of the standard getColumns columns.
		collationSequence = resultSet.getString("collation_sequence");
	}

	/**
	 * Creates a Column metadata object from a JDBC result set.
	 * 
	 * @param tbl The parent table which will contain the field.
	 * @param resultSet The JDBC result set  from which this field will be created.
	 * @throws SQLException
	 */
	public Field(ResultSet resultSet, Table tbl) throws SQLException {
		// The name passed here is replaced by the first result column below.
		super("Column");
		this.table = tbl;
		this.database = tbl.database;
		// Positions must follow the select list in findFields.
		int n = 1;
		
		name = resultSet.getString(n++);
		type = resultSet.getInt(n++);
		columnSize = resultSet.getInt(n++);
		scale = resultSet.getInt(n++);
		precision = resultSet.getInt(n++);
		displaySize = resultSet.getInt(n++);
		int flags = resultSet.getInt(n++);
		defaultValue = resultSet.getString(n++);
		generatorSequence = resultSet.getString(n++);
		collationSequence = resultSet.getString(n++);
		domainName = resultSet.getString(n++);
		domainSchema = resultSet.getString(n++);
		
		// Bit 0 of flags marks not-null. For example, flags 1 or 3 give nullable false, and flags
		// 0 or 2 give true.
		nullable = (flags & 1) == 0;
	}

	/**
	 * Creates a new field metadata definition using a preloaded XML object.
	 * 
	 * @param tbl The parent table.
	 * @param xml The XML tag used to define the metadata.
	 * @throws XmlException
	 */
	public Field(Table tbl, Tag xml) throws XmlException {
		super(xml);
		this.table = tbl;
	}

	/**
	 * Generates a key reference for a field that is part of an index.
	 * 
	 * @param parent The parent XML that will be augmented.
	 */
	public void genKeyXML(Tag parent) {
		// Only name and type are written. Index reads a Key back by name alone.
		Tag tag = parent.addChild("Key");
		tag.addAttribute("name", name);
		tag.addAttribute("type", type);
	}


	/**
	 * The caller owns the statement. Ordering by fieldPosition keeps columns in table-definition
	 * order.
	 */
	public static PreparedStatement findFields(Connection connection, String schemaName, String tableName) throws SQLException {
		PreparedStatement ps = connection.prepareStatement("select field, dataType, length, scale, precision, display_size, flags, defaultValue, generator_sequence, collationSequence, domainName, domainSchema from system.fields where schema=? and tablename=? order by fieldPosition");
		ps.setString(1, schemaName);
		ps.setString(2, tableName);
		return ps;
	}

	@Override
	public void delete() {
	}

	@Override
	public void populate() throws SQLException {
	}

	/**
	 * Returns null.  Not editable.
	 */
	@Override
	public String getEditText() {
		return null;
	}

	/**
	 * Generates partial DDL text used to build commands to add or modify a field/column.
	 * 
	 * @return The text.
	 */
	public String getFieldText() {
		// Example: field "price" with type 5, not nullable and default "0" gives "price int not
		// null default 0".
		StringBuilder buffer = new StringBuilder();
		buffer.append(name);
		// A field with a domain is written as schema.domain instead of a type name.
		if ( domainName == null || domainName.isEmpty() ) {
			// Type codes not listed here produce "unknown datatype".
			switch ( type ) {
			case 1:
				buffer.append(" string");
				break;

			case 20:
				buffer.append(" binary(");
				buffer.append(columnSize);
				buffer.append(")");
				break;
				
			case 22:
				buffer.append(" boolean");
				break;
				
			case 21:
				buffer.append(" varbinary(");
				buffer.append(columnSize);
				buffer.append(")");
				break;
				
			case 6:
				buffer.append(" bigint");
				break;
	
			case 13:
				buffer.append(" blob");
				break;
	
			case 9:
				buffer.append(" date");
				break;
	
			case 17:
				buffer.append(" decimal(");
				buffer.append(precision);
				// For example, precision 10 with scale 2 gives "decimal(10,2)", and scale 0 gives
				// "decimal(10)".
				if ( scale > 0 ) {
					buffer.append(",");
					buffer.append(scale);
				}
				buffer.append(")");
				break;
	
			case 8:
				buffer.append(" double");
				break;
	
			case 7:
				buffer.append(" float");
				break;
	
			case 5:
				buffer.append(" int");
				break;
				
			case 18:
				buffer.append(" number");
				break;

			case 19:
				buffer.append(" bytes");
				break;
				
			case 2:
				buffer.append(" char(");
				buffer.append(columnSize);
				buffer.append(")");
				break;
	
			case 3:
				buffer.append(" varchar(");
				buffer.append(columnSize);
				buffer.append(")");
				break;
	
			case 4:
				buffer.append(" smallint");
				break;
	
			case 12:
				buffer.append(" clob");
				break;
	
			case 11:
				buffer.append(" time");
				break;
	
			case 10:
				buffer.append(" timestamp");
				break;
	
			default:
				buffer.append(" unknown datatype");
				break;
			}
			// Decimal already carries its scale in the type declaration.
			if ( scale != 0 && type != 17 ) {
				buffer.append(" scale ");
				buffer.append(scale);
			}
		} else {
			buffer.append(" ");
			buffer.append(this.domainSchema);
			buffer.append(".");
			buffer.append(this.domainName);
			
		}
		if ( !nullable )
			buffer.append(" not null");
		// The default is appended verbatim, so it must already be valid SQL text.
		if ( defaultValue != null && !defaultValue.isEmpty() ) { 
			buffer.append(" default ");
			buffer.append(defaultValue);
		}
		if ( collationSequence!= null && !collationSequence.isEmpty() ) {
			buffer.append(" collation \"");
			buffer.append(collationSequence);
			buffer.append("\"");
		}
		return buffer.toString();
	}

	/**
	 * Checks whether the field is a leaf node.
	 * In this case, it is always true.
	 */
	@Override
	public boolean isLeaf() {
		return true;
	}

	/**
	 * Checks whether to display the field name in bold.
	 * 
	 * @return true if it is to be displayed in bold type, false otherwise.
	 */
	@Override
	public boolean isBold() {
		// Fields flagged as primary key show in bold.
		return this.primaryKey;
	}

	@Override
	public void populateAll() throws SQLException {
		populate();
	}

	@Override
	public void genXML(Tag parent) {
		genXML("Column", parent);
	}
}
