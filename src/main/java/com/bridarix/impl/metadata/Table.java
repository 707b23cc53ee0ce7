/*
 * Table node holding its columns as Field objects plus three containers for indexes, triggers and
 * foreign keys. A table is built from a name and filled by populate, or built from a saved Table
 * element; either way the containers are created once and then kept. populate reads columns
 * through Field.findFields when the database's isBridaRix flag is set, otherwise through JDBC
 * getColumns, appending new fields and marking each one reported. getEditText renders columns and
 * primary key as an upgrade table statement, and genXML writes fields and containers under a Table
 * element.
 */
package com.bridarix.impl.metadata;

import com.bridarix.xml.Tag;
import com.bridarix.xml.XmlException;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

public class Table extends Metadata {
  public String tableName;
  public Schema schema;
  Database database;

  public Indexes indexes;
  public ForeignKeys foreignKeys;
  public Triggers triggers;
  public LinkedList<Field> fields;

  /**
   * Yields the fields, then indexes, triggers and foreign keys. next() in state 0 moves on once
   * the fields run out (or the field list gives back a null element).
   */
  public class TableIterator implements Iterator<Metadata> {
    Table table;
    Iterator childIterator;
    int state = 0;

    public TableIterator() {

    }

    public TableIterator(Table table) {
      this.table = table;
      childIterator = table.fields.iterator();
    }

    @Override
    public boolean hasNext() {
      // Only the no-argument constructor leaves childIterator null.
      if (childIterator == null) {
        return false;
      }
      // A table not yet populated has no containers.
      return childIterator.hasNext() || (state < 3 && table.indexes != null);
    }

    @Override
    public Metadata next() {
      switch (state) {
        case 0:
          Metadata  f = childIterator.hasNext() ? (Metadata)childIterator.next() : null;
          if (f != null) return f;
          state++;
          return table.indexes;
        case 1:
          state++;
          return table.triggers;
        case 2:
          state++;
          return table.foreignKeys;
      }
      return null;
    }

    @Override
    public void remove() {
      childIterator.remove();
    }
  }

  public Table(Schema schema, String tableName) {
    this.schema = schema;
    this.database = this.schema.database;
    this.tableName = tableName;
    fields = new LinkedList<Field>();
  }

  public Table(Schema schema, Tag xml) throws XmlException {
    // The delegating constructor leaves indexes, triggers and foreignKeys null, so the block below
    // always creates them here.
    this(schema, "");

    tableName = xml.getAttribute("name");

    // Columns are read in a first pass, so the field list is complete before any index, key or
    // trigger tag is handed over in the second pass.
    for (Tag tag : xml) {
      if (tag.isNamed("Column")) {
        fields.add(new Field(this, tag));
      }
    }

    if (indexes == null) {
      indexes = new Indexes(this);
      // A new node has no visual instances yet, so these notifications reach no one.
      childAdded(indexes);
      triggers = new Triggers(this);
      childAdded(triggers);
      foreignKeys = new ForeignKeys(this);
      childAdded(foreignKeys);
    }

    for (Tag tag : xml) {
      if (tag.isNamed("Index")) {
        indexes.add(tag);
      } else if (tag.isNamed("ForeignKey")) {
        foreignKeys.add(tag);
      } else if (tag.isNamed("Trigger")) {
        triggers.add(tag);
      }
    }
  }

  @Override
  public void populate() throws SQLException {
    if (database.isBridaRix) {
      PreparedStatement stmt;

      // In this branch column 1 of the result is the field name; in the JDBC branch below it is
      // column 4, COLUMN_NAME.
      stmt = Field.findFields(database.systemConnection,
                              this.schema.schemaName, tableName);

      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        String fieldName = rs.getString(1);
        Field field = findField(fieldName);
        if (field == null) {
          field = new Field(rs, this);
          int index = fields.size();
          fields.add(field);
          childAdded(field, index);
        }
        field.mark();
      }
      rs.close();
      stmt.close();
    } else {
      DatabaseMetaData databaseMetaData = database.systemConnection.getMetaData();
      /*
       * Get the column info
       */
      ResultSet rs = databaseMetaData.getColumns(null, this.schema.schemaName, this.tableName, null);
      while (rs.next()) {
        String fieldName = rs.getString(4);
        Field field = findField(fieldName);
        if (field == null) {
          field = new Field(this, rs);
          int index = fields.size();
          fields.add(field);
          childAdded(field, index);
        }
        field.mark();
      }
      rs.close();
    }
    // The containers are created on the first populate only; of the three, only indexes is
    // populated here.
    if (indexes == null) {
      indexes = new Indexes(this);
      childAdded(indexes);
      indexes.populate();
      triggers = new Triggers(this);
      childAdded(triggers);
      foreignKeys = new ForeignKeys(this);
      childAdded(foreignKeys);
    }
    // The containers are marked on every call, so prune skips them.
    indexes.mark();
    triggers.mark();
    foreignKeys.mark();
  }

  @Override
  public void populateAll() throws SQLException {
    // populate runs first so the three containers exist before populateAll is called on them.
    populate();
    for (Field field : fields) {
      field.populateAll();
    }
    indexes.populateAll();
    triggers.populateAll();
    foreignKeys.populateAll();
  }

  public Field findField(String fieldName) {
    for (Field field : fields) {
      if (field.name.equals(fieldName)) {
        return field;
      }
    }
    return null;
  }

  @Override
  public String getName() {
    return tableName;
  }

  @Override
  public Iterator iterator() {
    return new TableIterator(this);
  }

  @Override
  public String getEditText() throws SQLException {
    // A table with no fields yet is loaded first; populate also creates indexes, which the primary
    // key loop below reads.
    if (fields.isEmpty()) {
      populate();
    }
    StringBuilder sb = new StringBuilder();
    sb.append("upgrade table ");
    sb.append(schema.schemaName);
    sb.append(".");
    sb.append(tableName);

    // The first field is prefixed with an opening parenthesis and later ones with a comma and
    // newline; with fields A and B and no primary key the text is "upgrade table s.t(\n    A,\n
    // B)", each field written by getFieldText.
    String sep = "(\n    ";

    for (Field field : fields) {
      sb.append(sep);
      field.getFieldText(sb);
      sep = ",\n    ";
    }

    // index type 0 is the primary key
    for (Index index : indexes.indexes) {
      if (index.indexType == Index.PRIMARY_KEY) {
        sb.append(sep);
        sb.append("primary key");
        index.genFieldList(sb);
      }
    }

    sb.append(")");

    return sb.toString();
  }

  public void setPrimaryKey(Index index) {
    // Only sets the flag on the index's fields; flags on other fields are left as they are.
    for (Field field : index.fields) {
      field.primaryKey = true;
    }
  }

  @Override
  public void genXML(Tag xml) {
    Tag tag = xml.addChild("Table");

    tag.addAttribute("name", tableName);

    for (Field field : fields) {
      field.genXML(tag);
    }
    indexes.genXML(tag);
    triggers.genXML(tag);
    foreignKeys.genXML(tag);
  }

  @Override
  public void delete() {
    // Each field is deleted, unlinked through the iterator and then reported to listeners; the
    // containers are kept.
    for (Iterator<Field> iterator = fields.iterator(); iterator.hasNext();) {
      Field field = iterator.next();
      field.delete();
      iterator.remove();
      childDeleted(field);
    }
  }
}
