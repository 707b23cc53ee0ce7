/*
 * Wraps a driver Blob. getObject and getBlob return the wrapped object, while getClob, encodeValue
 * and getAsBytes work from its bytes. Every numeric getter throws. The no-argument constructor
 * leaves blob null, so it must be assigned before any accessor that dereferences it is called.
 */
package com.bridarix.jdbc;

import java.sql.SQLException;

/**
 * SQL Blob value in a resultset
 */

public class ValueBlob extends Value
{
    Blob blob;

    public ValueBlob()
    {
    }

    public ValueBlob(java.sql.Blob val) throws SQLException
    {
        // Wraps the JDBC blob in the driver's own Blob type.
        blob = new Blob(val);
    }

    @Override
    int getType()
    {
        return BlobPtr;
    }

    @Override
    Object getObject()
    {
        return blob;
    }

    @Override
    Clob getClob(SQLContext ctx) throws SQLException
    {
        // The bytes are decoded with the platform default charset.
        return new Clob(new String(blob.getBytes()));
    }

    @Override
    Blob getBlob(SQLContext ctx)
    {
        return blob;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException
    {
        dataStream.encodeBytes(blob.getBytes());
    }

    @Override
    String getString() throws SQLException
    {
        // Returns Blob.toString rather than decoding the bytes as getClob does.
        return blob.toString();
    }

    @Override
    public byte[] getAsBytes()
    {
        return blob.getBytes();
    }

    /**
     * Each override throws with its own type name. The inherited getDouble and getFloat would go
     * through getLong and report "long" instead.
     */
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
