/*
 * Container for one table's triggers: populate selects trigger names from system.triggers by
 * schema and table name, appends names not already listed, notifies listeners without a position
 * and marks each reported trigger.
 */
package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

public class Triggers extends Metadata {
  Table table;

  LinkedList<Trigger> triggers;

  public Triggers(Table table) {
    this.table = table;
    triggers = new LinkedList<Trigger>();
  }

  @Override
  public void populate() throws SQLException {
    PreparedStatement stmt = table.database.systemConnection
        .prepareStatement(
            "select triggerName from system.triggers where schema=? and tableName = ?");

    stmt.setString(1, table.schema.getName());
    stmt.setString(2, table.getName());

    ResultSet rs = stmt.executeQuery();
    while (rs.next()) {
      String triggerName = rs.getString(1);

      Trigger trigger = findTrigger(triggerName);
      if (trigger == null) {
        trigger = new Trigger(table, triggerName);
        triggers.add(trigger);
        childAdded(trigger);
      }
      trigger.mark();
    }

    rs.close();
    stmt.close();
  }

  private Trigger findTrigger(String triggerName) {
    for (Trigger t : triggers) {
      if (t.triggerName.equals(triggerName)) {
        return t;
      }
    }
    return null;
  }

  @Override
  public void populateAll() throws SQLException {
    populate();
    // Trigger.populate does nothing, so this loop loads no trigger text; getTrigger is what fills
    // it.
    for (Trigger t : triggers) {
      t.populateAll();
    }
  }

  @Override
  public String getName() {
    return "Triggers";
  }

  @Override
  public Iterator iterator() {
    // Unlike the sequence and procedure containers, this node hands its list to MetadataIterator,
    // so refresh, prune and clear reach each trigger.
    return new MetadataIterator(triggers);
  }

  @Override
  public String getEditText() {
    return null;
  }

  @Override
  public void genXML(Tag xml) {
    // Triggers are written straight into the caller's tag, with no wrapping element.
    for (Metadata m : triggers) {
      m.genXML(xml);
    }
  }

  @Override
  public void delete() {
  }

  public void add(Tag tag) {}
}
