package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.sql.SQLException;

/**
 * @see Metadata
 * 
 * Defines metadata associated with an SQL index.
 *
 */
public class Index extends Metadata {
	/**
	 * Stored in XML as "index_type". Primary and unique indexes show in bold.
	 */
	public static final int PRIMARY_KEY = 0;
	public static final int UNIQUE_INDEX = 1;
	public static final int DUPLICATE_INDEX = 2;
	
	Table table;
	String indexName;
	Field[] fields;
	public int indexType;


	/**
	 * Creates an index metadata object.
	 *  
	 * @param indexes The indexes metadata in which this index will be added.
	 * @param idxName The name of the index.
	 * @param count The number of keys in the index.
	 * @param list The list of fields in the index.
	 * @param type The type of index.
	 */
	public Index(Indexes indexes, String idxName, int count, Field[] list, int type) {
		table = indexes.table;
		indexName = idxName;
		indexType = type;
		// Copies the first count entries because the caller reuses the same array for every index
		// it builds.
		fields = new Field[count];
		for ( int n = 0; n < count; n++ )
			fields[n] = list[n];
	}

	/**
	 * Creates an index metadata object using a preloaded XML tag.
	 * 
	 * @param indexes The parent of the Indexes list metadata.
	 * @param xml The XML tag used to generate the metadata.
	 * @throws XmlException
	 */
	public Index(Indexes indexes, Tag xml) throws XmlException {
		table = indexes.table;
		indexName = xml.getAttribute("name");
		// When absent, the type keeps the field's initial value 0, PRIMARY_KEY.
		indexType = xml.getIntAttribute("index_type", indexType);
		// First pass counts the Key tags to size the array, second pass fills it. Fields are found
		// by name, so the table's fields must be loaded first.
		int count = 0;
		for( Tag fieldTag : xml ) {
			if ( fieldTag.isNamed("Key") )
				++count;
		}
		fields = new Field[count];
		int n = 0;
		for( Tag fieldTag : xml ) {
			if ( fieldTag.isNamed("Key") ) {
				String fieldName = fieldTag.getAttribute("name");
				fields[n++] = table.findField(fieldName);
			}
		}
	}

	@Override
	public void delete() {
	}

	@Override
	public void populate() throws SQLException {
		// Does no query. It only reports the key fields as children.
		for ( int n = 0; n < fields.length; n++ )
			this.childAdded(fields[n]);
	}

	@Override
	public String getName() {
		return indexName;
	}

	/**
	 * Checks whether to display the name in bold text.
	 * 
	 * @return true if the name should be displayed in bold text, false otherwise.
	 */
	@Override
	public boolean isBold() {
		return indexType != DUPLICATE_INDEX;
	}

	/**
	 * Generates an XML DOM node for the index.
	 * 
	 * @param parent The parent node which will contain the XML.
	 */
	@Override
	public void genXML(Tag parent) {
		Tag tag = parent.addChild("Index");
		tag.addAttribute("name", indexName);
		tag.addAttribute("index_type", indexType);
		for ( Field field : fields )
			field.genKeyXML(tag);
	}

	/**
	 * Generates an SQL command string to add/modify the index.
	 * 
	 * @return The string containing the command.
	 */
	@Override
	public String getEditText() {
		StringBuilder text = new StringBuilder();
		// Primary and duplicate indexes both produce "upgrade index". For example, unique index U1
		// on S.T with fields a and b gives "upgrade unique index U1 on S.T (a, b)".
		text.append(indexType == UNIQUE_INDEX ? "upgrade unique index " : "upgrade index ");
		text.append(indexName);
		text.append(" on ");
		text.append(table.schema.schemaName);
		text.append(".");
		text.append(table.tableName);
		genFieldList(text);
		return text.toString();
	}

	/**
	 * Generates the text for a field list within a SQL command.
	 *  
	 * @param text The text to which the field list will be added.
	 */
	public void genFieldList(StringBuilder text) {
		// With no fields, only ")" is appended, without the opening parenthesis.
		String sep = " (";
		for ( Field key : fields ) {
			text.append(sep);
			text.append(key.name);
			sep = ", ";
		}
		text.append(")");
	}

	@Override
	public void populateAll() throws SQLException {
		populate();
		for ( Field field : fields )
			field.populateAll();
	}
}
