/*
 * Wraps an SQL type name and an element array as a JDBC Array value. The constructor stores both
 * references as given. getArray, its 1-based slice form and getBaseTypeName return data from them.
 * free releases nothing because the object holds only those two references.
 */
package com.bridarix.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

class Array implements java.sql.Array {
    private String sqlTypeName;
    private Object[] elements;

    Array(String sqlTypeName, Object[] elements) {
        this.sqlTypeName = sqlTypeName;
        this.elements = elements;
    }

    @Override public void free() throws SQLException {
        // Nothing to free here...
    }

    @Override public Object getArray() throws SQLException {
        // Returns the same array object the constructor received, not a copy, so changes made
        // through it show up in later calls.
        return elements;
    }

    @Override public Object getArray(Map<String, Class<?>> map) throws SQLException {
        Utils.notYetImplemented(); // TODO
        return null;
    }

    @Override public Object getArray(long index, int count) throws SQLException {
        // JDBC positions start at 1, so index 2 with count 3 copies elements[1] through
        // elements[3]. Arrays.copyOfRange pads with nulls past the end and throws if the start is
        // negative or beyond the length.
        int from = (int) index - 1;
        return Arrays.copyOfRange(elements, from, from + count);
    }

    @Override public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        Utils.notYetImplemented(); // TODO
        return null;
    }

    @Override public int getBaseType() throws SQLException {
        Utils.notYetImplemented(); // TODO
        return 0;
    }

    @Override public String getBaseTypeName() throws SQLException {
        return sqlTypeName;
    }

    @Override public ResultSet getResultSet() throws SQLException {
        Utils.notYetImplemented(); // TODO
        return null;
    }

    @Override public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        Utils.notYetImplemented(); // TODO
        return null;
    }

    @Override public ResultSet getResultSet(long index, int count) throws SQLException {
        Utils.notYetImplemented(); // TODO
        return null;
    }

    @Override public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        Utils.notYetImplemented(); // TODO
        return null;
    }
}

// vim: expandtab tabstop=4 shiftwidth=4
