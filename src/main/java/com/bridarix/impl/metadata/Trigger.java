/*
 * Trigger node of a table, identified by name. getTrigger loads its type, text, event mask and
 * active flag from system.triggers; getEditText calls it and renders an upgrade trigger statement,
 * while genXML writes whatever values were last loaded. The constants are single-bit flags tested
 * against typeMask.
 */
package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Trigger extends Metadata {
  String triggerName;
  Table table;
  String triggerText;
  int triggerType;
  int typeMask;
  int triggerActive;

  /**
   * Each flag is a distinct power of two so several events combine in one mask; the commit flags
   * are not rendered by getEditText.
   */
  final static int PreInsert = 1;
  final static int PostInsert = 2;
  final static int PreUpdate = 4;
  final static int PostUpdate = 8;
  final static int PreDelete = 16;
  final static int PostDelete = 32;
  final static int PreCommit = 64;
  final static int PostCommit = 128;

  public Trigger(Table table, String triggerName) {
    this.table = table;
    this.triggerName = triggerName;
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
    return triggerName;
  }

  @Override
  public String getEditText() throws SQLException {
    getTrigger();
    String events = "";

    // events collects the event clauses, before-events first. Example: a mask of 5
    // gives "before insert before update ".
    if ((typeMask & PreInsert) != 0)
      events += "before insert ";
    // Another case: a mask of 18, PostInsert plus PreDelete, gives "before delete after insert ".
    if ((typeMask & PreUpdate) != 0)
      events += "before update ";
    if ((typeMask & PreDelete) != 0)
      events += "before delete ";
    if ((typeMask & PostInsert) != 0)
      events += "after insert ";
    if ((typeMask & PostUpdate) != 0)
      events += "after update ";
    if ((typeMask & PostDelete) != 0)
      events += "after delete ";

    StringBuilder sb = new StringBuilder();
    sb.append("upgrade trigger ");
    sb.append(triggerName);
    sb.append(" for ");
    sb.append(table.tableName);
    sb.append(" ");
    sb.append(events);
    sb.append("as\n");
    // If no row was found, triggerText is null and StringBuilder appends the text "null".
    sb.append(triggerText);

    return sb.toString();
  }

  void getTrigger() throws SQLException {
    PreparedStatement stmt;
    // Text and type are reset before the query, but typeMask and triggerActive keep their earlier
    // values when no row matches.
    triggerText = null;
    triggerType = 0;

    stmt = table.database.systemConnection.prepareStatement(
        "select trigger_Type, trigger_Text, type_mask, active from system.triggers where schema=? and tableName=? and triggerName=?");

    stmt.setString(1, table.schema.schemaName);
    stmt.setString(2, table.tableName);
    stmt.setString(3, triggerName);
    ResultSet rs = stmt.executeQuery();

    // If several rows match, the last row's values remain.
    while (rs.next()) {
      int col = 1;
      triggerType = rs.getInt(col++);
      triggerText = rs.getString(col++);
      typeMask = rs.getInt(col++);
      triggerActive = rs.getInt(col++);
    }

    rs.close();
    stmt.close();
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  @Override
  public void genXML(Tag xml) {
    // Before getTrigger has run, the mask and active flag are written as 0 and the text passed is
    // null.
    Tag tag = xml.addChild("Trigger");
    tag.addAttribute("name", triggerName);
    // The flags go under the names of their system.triggers columns.
    tag.addAttribute("type_mask", typeMask);
    tag.addAttribute("active", triggerActive);
    tag.setText(triggerText);
  }

  @Override
  public void delete() {
  }
}
