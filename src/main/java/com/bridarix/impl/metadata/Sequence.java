/*
 * Named sequence node that loads nothing from the database and writes itself as a Sequence element
 * carrying only its name attribute.
 */
package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;

import java.sql.SQLException;

public class Sequence extends Metadata {
  String sequenceName;
  Schema schema;

  public Sequence(Schema schema, String name) {
    this.schema = schema;
    this.sequenceName = name;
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
    return sequenceName;
  }

  @Override
  public void genXML(Tag xml) {
    Tag tag = xml.addChild("Sequence");

    tag.addAttribute("name", sequenceName);
  }

  @Override
  public void delete() {
  }
}
