/*
 * Container for a schema's stored procedures that works like Sequences: populate reads procedure
 * names from system.procedures for the schema, appends unseen ones, notifies listeners without a
 * position and marks every name reported.
 */
package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;

/**
 * The inherited iterator yields nothing, so refresh, prune and clear don't reach the procedure
 * list.
 */
public class StoredProcedures extends Metadata {
  Schema schema;
  LinkedList<StoredProcedure> procedures;

  public StoredProcedures(Schema schema) {
    this.schema = schema;
    procedures = new LinkedList<StoredProcedure>();
  }

  @Override
  public void populate() throws SQLException {
    PreparedStatement stmt =
        schema.database.systemConnection
            .prepareStatement("select procedureName from system.procedures where schema = ?");

    stmt.setString(1, schema.schemaName);

    ResultSet rs = stmt.executeQuery();

    while (rs.next()) {
      String name = rs.getString(1);
      // A procedure already listed under the same name is reused and only marked; names missing
      // from the result keep their entry.
      StoredProcedure procedure = findStoredProcedure(name);
      if (procedure == null) {
        procedure = new StoredProcedure(schema, name);
        procedures.add(procedure);
        childAdded(procedure);
      }
      procedure.mark();
    }
    rs.close();
    stmt.close();
  }

  private StoredProcedure findStoredProcedure(String name) {
    for (StoredProcedure p : procedures) {
      if (p.procedureName.equals(name)) {
        return p;
      }
    }
    return null;
  }

  @Override
  public void populateAll() throws SQLException {
    populate();
    for (Metadata m : procedures) {
      m.populateAll();
    }
  }

  @Override
  public String getName() {
    return "Stored Procedures";
  }

  @Override
  public String getEditText() {
    return null;
  }

  @Override
  public void genXML(Tag xml) {
    // Each procedure is written straight into the given tag, with no wrapping element.
    for (Metadata m : procedures) {
      m.genXML(xml);
    }
  }

  @Override
  public void delete() {
  }

  public void add(Tag tag) {}
}
