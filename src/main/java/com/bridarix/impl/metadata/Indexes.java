package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * @see Metadata
 * 
 * Defines metadata for the list of indexes of a table.
 *
 */
public class Indexes extends Metadata {

	Table table;
	public LinkedList<Index> indexes;

	/**
	 * Creates a new list object used to contain index metadata for a specified table.
	 * 
	 * @param tbl The table for which the index comprises metadata.
	 */
	public Indexes(Table tbl) {
		table = tbl;
		indexes = new LinkedList<Index>();
	}

	@Override
	public void delete() {
	}

	@Override
	public void populate() throws SQLException {
		DatabaseMetaData meta = table.database.systemConnection.getMetaData();

		// Shared by every index built below. A key number above 32 throws
		// ArrayIndexOutOfBoundsException.
		Field[] list = new Field[32];		// Max number of keys allowed.
		ResultSet rs = meta.getPrimaryKeys(null, table.schema.schemaName, table.tableName);
		String indexName = null;
		int indexKeys = 0;
		while ( rs.next() ) {
			// Any row at all means the table has a primary key, always named "Primary Key".
			indexName = "Primary Key";
			String fieldName = rs.getString(4);
			// KEY_SEQ counts from 1, the slots from 0.
			int keyNumber = rs.getInt(5) - 1;
			Field field = table.findField(fieldName);
			// Each field goes into the slot given by its key number, and the count is the highest
			// number plus one. For example, key numbers 1 and 2 give a two-field index.
			list[keyNumber] = field;
			indexKeys = Math.max(indexKeys, keyNumber);
		}
		if ( indexName != null ) 
			table.setPrimaryKey(addIndex(indexName, indexKeys+1, list, Index.PRIMARY_KEY));
		rs.close();



		// Standard columns: 4 non-unique, 6 index name, 8 position, 9 column name. Rows for one
		// index must be consecutive, because a change of name finishes the previous index.
		rs = meta.getIndexInfo(null, table.schema.schemaName, table.tableName, false, false);
		indexName = null;
		indexKeys = 0;
		int indexType = Index.UNIQUE_INDEX;
		while ( rs.next() ) {
			String idxName = rs.getString(6);
			if ( indexName != null && !indexName.equals(idxName) ) {
				addIndex(indexName, indexKeys+1, list, indexType);
				indexKeys = 0;
			}
			indexName = idxName;
			String fieldName = rs.getString(9);
			// ORDINAL_POSITION counts from 1, the slots from 0.
			int keyNumber = rs.getInt(8) - 1;
			Field field = table.findField(fieldName);
			list[keyNumber] = field;
			indexKeys = Math.max(indexKeys, keyNumber);
			// The type is taken from each row, so the last row of a group decides it.
			indexType = rs.getBoolean(4) ? Index.DUPLICATE_INDEX : Index.UNIQUE_INDEX;
		}
		// Adds the final group, which no later name change would flush.
		if ( indexName != null ) {
			addIndex(indexName, indexKeys+1, list, indexType);
		}
		rs.close();
	}

	/**
	 * Add a definition for a index.
	 * 
	 * @param indexName The name of the index.
	 * @param indexKeys The number of keys in the index.
	 * @param list The list of keys.
	 * @param indexType The type of the index.
	 * @return The index object.
	 */
	protected Index addIndex(String indexName, int indexKeys, Field[] list, int indexType) {
		// An index already present keeps its fields and is only marked.
		Index index = findIndex(indexName);
		if ( index == null ) {
			index = new Index(this, indexName, indexKeys, list, indexType);
			indexes.add(index);
			this.childAdded(index);
		}
		index.mark();
		return index;
	}

	private Index findIndex(String indexName) {
		for ( Index index : indexes ) {
			if ( index.indexName.equals(indexName) )
				return index;
		}
		return null;
	}

	@Override
	public String getName() {
		return "Indexes";
	}

	@Override
	public String getEditText() {
		return null;
	}

	@Override
	public void genXML(Tag parent) {
		for ( Index index : indexes )
			index.genXML(parent);
	}

	@Override
	public void populateAll() throws SQLException {
		populate();
		for ( Index index : indexes )
			index.populateAll();
	}

	public void add(Tag child) throws XmlException {
		// Unlike addIndex, this does not check for duplicates or call childAdded.
		indexes.add(new Index(this, child));
	}
}
