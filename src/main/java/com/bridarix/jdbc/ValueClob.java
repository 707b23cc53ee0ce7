/*
 * Wraps a driver Clob. getString reads its full content, encodeValue writes clob.getString(), and
 * getBlob and getAsBytes work from clob.getBytes(). No numeric getter is overridden, so the
 * inherited ones throw or go through getLong.
 */
package com.bridarix.jdbc;

import java.sql.SQLException;

/**
 * Bridarix Clob encapsulated within a resultset
 */

public class ValueClob extends Value
{
    Clob clob;

    public ValueClob()
    {
    }

    public ValueClob(java.sql.Clob val) throws SQLException
    {
        clob = new Clob(val);
    }

    public ValueClob(Object val) throws SQLException
    {
        // Casts directly, so a non-Clob argument throws ClassCastException.
        clob = (Clob) val;
    }

    @Override
    int getType()
    {
        return ClobPtr;
    }

    @Override
    String getString() throws SQLException
    {
        // Clob positions start at 1, so this reads from the first character through the full
        // length.
        return clob.getSubString(1, (int) clob.length());
    }

    @Override
    Object getObject()
    {
        return clob;
    }

    @Override
    Clob getClob(SQLContext ctx)
    {
        return clob;
    }

    @Override
    Blob getBlob(SQLContext ctx)
    {
        return new Blob(clob.getBytes());
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException
    {
        dataStream.encodeString(clob.getString());
    }

    @Override
    public byte[] getAsBytes()
    {
        return clob.getBytes();
    }
}
