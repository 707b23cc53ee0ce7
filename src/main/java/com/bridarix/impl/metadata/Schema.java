/*
 * Schema node that holds its tables plus three containers for stored procedures, sequences and
 * domains. It is built either empty from a name or from a saved Schema XML element, and populate
 * adds the tables reported by JDBC DatabaseMetaData, appending new ones and notifying listeners
 * with their index. The iterator walks the tables first and then the three containers, which is
 * the order refresh, prune and clear follow. genXML writes the same content back under a Schema
 * element.
 */
package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

public class Schema extends Metadata {
  Database database;
  LinkedList<Table> tables;
  public String schemaName;
  StoredProcedures storedProcedures;
  Sequences sequences;
  public Domains domains;

  public Schema(Database database, Tag xml) throws XmlException {
    // The delegating constructor creates the empty table list and the containers that the loop
    // below adds to.
    this(database, "");

    schemaName = xml.getAttribute("name");

    // Child tags are dispatched by element name; any other name is ignored.
    for (Tag tag : xml) {
      if (tag.isNamed("Table")) {
        tables.add(new Table(this, tag));
      } else if (tag.isNamed("Sequence")) {
        sequences.add(tag);
      } else if (tag.isNamed("Domain")) {
        domains.add(tag);
      } else if (tag.isNamed("StoredProcedure")) {
        storedProcedures.add(tag);
      }
    }
  }

  public Schema(Database database, String schemaName) {
    this.database = database;
    this.schemaName = schemaName;
    tables = new LinkedList<Table>();
    domains = new Domains(this);
    storedProcedures = new StoredProcedures(this);
    sequences = new Sequences(this);

    domains = new Domains(this);
  }

  @Override
  public void populateAll() throws SQLException {
    populate();
    for (Table table : tables) {
      table.populateAll();
    }
    sequences.populateAll();
    storedProcedures.populateAll();
    domains.populateAll();
  }

  @Override
  public void populate() throws SQLException {
    DatabaseMetaData databaseMetaData = database.systemConnection.getMetaData();
    // The schema name goes in the schema pattern argument, and the table name pattern and type
    // filter are null, so tables of every type in matching schemas are listed. Column 3 of the
    // result is TABLE_NAME.
    ResultSet rs = databaseMetaData.getTables(null, schemaName, null, null);

    /*
     * Get the table info
     */
    while (rs.next()) {
      String tableName = rs.getString(3);
      Table table = findTable(tableName);
      // Only names not already listed are added, so repeating populate adds no duplicates, and
      // tables no longer reported stay in the list.
      if (table == null) {
        table = new Table(this, tableName);
        int index = tables.size();
        tables.add(table);
        childAdded(table, index);
      }
    }
    rs.close();
    if (storedProcedures == null) {
      storedProcedures = new StoredProcedures(this);
      childAdded(storedProcedures);
      sequences = new Sequences(this);
      childAdded(sequences);
      domains = new Domains(this);
      childAdded(domains);
    }
  }

  public Table findTable(String tableName) {
    for (Table table : tables) {
      if (table.tableName.equals(tableName)) {
        return table;
      }
    }
    return null;
  }

  @Override
  public String getName() {
    return schemaName;
  }

  @Override
  public Iterator iterator() {
    return new SchemaIterator(this);
  }

  public class SchemaIterator implements Iterator<Metadata> {
    Schema schema;
    Iterator childIterator;
    int state = 0;

    public SchemaIterator() {

    }

    public SchemaIterator(Schema schema) {
      this.schema = schema;
      childIterator = schema.tables.iterator();
    }

    @Override
    public boolean hasNext() {
      // Once the table iterator is exhausted it is dropped, and state then counts the three
      // containers; with two tables the iterator yields five elements.
      if (childIterator != null) {
        if (childIterator.hasNext()) {
          return true;
        }
        childIterator = null;
      }
      return state < 3;
    }

    @Override
    public Metadata next() {
      if (childIterator != null) {
        return (Metadata) childIterator.next();
      }

      switch (state) {
        case 0:
          state++;
          return schema.storedProcedures;
        case 1:
          state++;
          return schema.sequences;
        case 2:
          state++;
          return schema.domains;
      }
      return null;
    }

    @Override
    public void remove() {
    }
  }

  @Override
  public void genXML(Tag xml) {
    Tag tag = xml.addChild("Schema");

    tag.addAttribute("name", this.schemaName);

    for (Table table : tables) {
      table.genXML(tag);
    }
    // Containers are written sequences first, then procedures, then domains, which differs from
    // the iterator order.
    sequences.genXML(tag);
    storedProcedures.genXML(tag);
    domains.genXML(tag);
  }

  @Override
  public void delete() {
    // Each table is deleted, unlinked through the iterator and then reported to listeners; the
    // three containers stay.
    for (Iterator<Table> iterator = tables.iterator(); iterator.hasNext();) {
      Table table = iterator.next();
      table.delete();
      iterator.remove();
      childDeleted(table);
    }
  }
}
