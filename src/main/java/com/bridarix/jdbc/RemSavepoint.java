package com.bridarix.jdbc;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * A savepoint the server numbered; a named one keeps its number too, which is what release and rollback send.
 */
public class RemSavepoint implements Savepoint {
  private final String name;
  private final int id;
  /**
   * Set once at construction, so the link between savepoints never changes afterwards.
   */
  final RemSavepoint next;

  RemSavepoint(int id, RemSavepoint next) {
    this(null, id, next);
  }

  RemSavepoint(String name, int id, RemSavepoint next) {
    this.name = name;
    this.id = id;
    this.next = next;
  }

  @Override
  public int getSavepointId() throws SQLException {
    return id;
  }

  @Override
  public String getSavepointName() throws SQLException {
    // An unnamed savepoint throws rather than returning null, as the Savepoint contract requires
    // for unnamed savepoints.
    if (name == null) {
      throw new SQLException("Savepoint " + id + " has no name");
    }
    return name;
  }
}
