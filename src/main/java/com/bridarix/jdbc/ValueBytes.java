/*
 * Holds a byte array reported as BlobPtr and written with encodeBytes. getObject, getBytes and
 * getAsBytes all return the held array reference. getString decodes it with the platform default
 * charset, and every numeric getter throws.
 */
package com.bridarix.jdbc;

import java.sql.SQLException;

public class ValueBytes extends Value
{
    byte[] value;

    public ValueBytes()
    {
    }

    public ValueBytes(byte[] val)
    {
        value = val;
    }

    /**
     * Casts directly, so a non-byte[] argument throws ClassCastException. A null argument leaves
     * value null, and getString then throws.
     */
    public ValueBytes(Object x)
    {
        value = (byte[]) x;
    }

    public ValueBytes(Blob x) throws SQLException
    {
        value = x.getBytes();
    }

    public ValueBytes(java.sql.Blob x) throws SQLException
    {
        // Reads the whole blob starting at position 1, because JDBC blob positions start at 1.
        value = x.getBytes(1, (int) x.length());
    }

    @Override
    int getType()
    {
        return BlobPtr;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException
    {
        dataStream.encodeBytes(value);
    }

    @Override
    Object getObject()
    {
        // The context is ignored by getBytes here, so null is passed.
        return getBytes(null);
    }

    @Override
    byte[] getBytes(SQLContext ctx)
    {
        return value;
    }

    @Override
    String getString()
    {
        return new String(value);
    }

    @Override
    public byte[] getAsBytes()
    {
        return value;
    }

    @Override
    byte getByte() throws SQLException
    {
        throwConversionNotImplemented("byte");
        return 0;
    }

    @Override
    short getShort() throws SQLException
    {
        throwConversionNotImplemented("short");
        return 0;
    }

    @Override
    int getInt() throws SQLException
    {
        throwConversionNotImplemented("int");
        return 0;
    }

    @Override
    long getLong() throws SQLException
    {
        throwConversionNotImplemented("long");
        return 0L;
    }

    @Override
    double getDouble() throws SQLException
    {
        throwConversionNotImplemented("double");
        return 0.0;
    }

    @Override
    float getFloat() throws SQLException
    {
        throwConversionNotImplemented("float");
        return 0f;
    }
}
