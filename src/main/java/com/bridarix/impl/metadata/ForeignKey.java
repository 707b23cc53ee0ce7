/*
 * Holds a foreign key's name and its parent table; delete and populate do nothing, so populateAll
 * ends with no effect and getName returns the stored name as is.
 */
package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;

import java.sql.SQLException;

/**
 * @see Metadata
 * 
 * This class is not yet implemented!!
 *
 */
public class ForeignKey extends Metadata {

	String keyName;
	Table table;
	
	public ForeignKey(Table tbl) {
		this.table = tbl;
	}

	@Override
	public void delete() {
	}

	@Override
	public void populate() throws SQLException {
	}

	@Override
	public String getName() {
		return keyName;
	}

	@Override
	public void genXML(Tag parent) {
		// The key is written as one child tag whose name attribute is keyName, with no column
		// entries.
		Tag tag = parent.addChild("Table");
		tag.addAttribute("name", keyName);
	}

	@Override
	public void populateAll() throws SQLException {
		populate();
	}

}
