/*
 * Container for a schema's sequences: populate queries system.sequences by schema name, appends
 * names it has not seen, notifies listeners without a position and marks each reported sequence.
 */
package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * Without an iterator override this node yields no children to refresh, prune or clear, even when
 * its list is filled.
 */
public class Sequences extends Metadata {
  Schema schema;
  LinkedList<Sequence> sequences;

  public Sequences(Schema schema) {
    this.schema = schema;
    sequences = new LinkedList<Sequence>();
  }

  @Override
  public void populate() throws SQLException {
    PreparedStatement stmt =
        schema.database.systemConnection
            .prepareStatement("select sequenceName from system.sequences where schema=?");

    stmt.setString(1, schema.getName());

    ResultSet rs = stmt.executeQuery();

    while (rs.next()) {
      String name = rs.getString(1);
      // Lookup is a linear scan by exact name, so a name already listed is only marked again,
      // never duplicated.
      Sequence sequence = findSequence(name);
      if (sequence == null) {
        sequence = new Sequence(schema, name);
        sequences.add(sequence);
        childAdded(sequence);
      }
      sequence.mark();
    }

    rs.close();
    stmt.close();
  }

  private Sequence findSequence(String name) {
    for (Sequence s : sequences) {
      if (s.sequenceName.equals(name)) {
        return s;
      }
    }
    return null;
  }

  @Override
  public void populateAll() throws SQLException {
    populate();
    for (Metadata m : sequences) {
      m.populateAll();
    }
  }

  @Override
  public String getName() {
    return "Sequences";
  }

  @Override
  public String getEditText() {
    return null;
  }

  @Override
  public void genXML(Tag xml) {
    // Sequences are written straight into the caller's tag, with no wrapping element.
    for (Metadata m : sequences) {
      m.genXML(xml);
    }
  }

  @Override
  public void delete() {
  }

  public void add(Tag tag) {}
}
