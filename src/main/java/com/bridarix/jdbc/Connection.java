package com.bridarix.jdbc;

/**
 * A connection to a BridaRix database, as the driver hands it out.
 */
public interface Connection extends java.sql.Connection {
}
