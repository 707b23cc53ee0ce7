/*
 * Node for one stored procedure of a schema; it loads nothing itself, takes its name from the
 * constructor and writes a StoredProcedure element with that name.
 */
package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;

import java.sql.SQLException;

public class StoredProcedure extends Metadata {
  String procedureName;
  Schema schema;

  public StoredProcedure(Schema schema, String procedureName) {
    this.schema = schema;
    this.procedureName = procedureName;
  }

  @Override
  public void populate() throws SQLException {
  }

  @Override
  public void populateAll() throws SQLException {
    populate();
  }

  @Override
  public String getName() {
    return procedureName;
  }

  /**
   * Reported as a leaf; its inherited iterator yields nothing either.
   */
  @Override
  public boolean isLeaf() {
    return true;
  }

  @Override
  public void genXML(Tag xml) {

    Tag tag = xml.addChild("StoredProcedure");
    tag.addAttribute("name", procedureName);
  }

  @Override
  public void delete() {
  }
}
