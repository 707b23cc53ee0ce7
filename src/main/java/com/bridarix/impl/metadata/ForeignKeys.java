/*
 * Keeps a per-table list of foreign keys and passes populateAll and genXML down to each one;
 * populate itself does nothing, so populateAll only walks the keys already in the list.
 */
package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;

import java.sql.SQLException;
import java.util.LinkedList;

/**
 * @see Metadata
 * 
 * This class is not yet implemented.
 *
 */
public class ForeignKeys extends Metadata {

	Table table;
	LinkedList<ForeignKey> foreignKeys;
	
	public ForeignKeys(Table tbl) {
		this.table = tbl;
		foreignKeys = new LinkedList<ForeignKey>();
	}

	@Override
	public void delete() {
	}

	@Override
	public void populate() throws SQLException {
	}

	@Override
	public String getName() {
		return "Foreign Keys";
	}

	@Override
	public String getEditText() {
		return null;
	}

	@Override
	public void genXML(Tag parent) {
		// Each key's XML goes straight under the given parent, with no wrapping tag for the list
		// itself.
		for ( ForeignKey key : foreignKeys )
			key.genXML(parent);
	}

	@Override
	public void populateAll() throws SQLException {
		populate();
		for ( ForeignKey key : foreignKeys )
			key.populateAll();
	}

	public void add(Tag child) {
	}
}
