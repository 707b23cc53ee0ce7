/*
 * Stands for SQL NULL: it encodes as a null marker and reports type Null. Numeric getters give 0,
 * and string, decimal, date, time, object and byte getters give null.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * SQL NULL in a resultset. Numeric getters give 0 and the others null, as JDBC asks.
 */
public class ValueNull extends Value
{
    public ValueNull()
    {
    }

    @Override
    int getType()
    {
        return Null;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream)
    {
        dataStream.encodeNull();
    }

    @Override
    String getString()
    {
        return null;
    }

    @Override
    byte getByte()
    {
        // A 0 here can't be told from a stored 0 by the value alone.
        return 0;
    }

    @Override
    short getShort()
    {
        return 0;
    }

    @Override
    int getInt()
    {
        return 0;
    }

    @Override
    long getLong()
    {
        return 0L;
    }

    @Override
    double getDouble()
    {
        return 0.0;
    }

    @Override
    BigDecimal getBigDecimal()
    {
        return null;
    }

    @Override
    Date getDate(SQLContext ctx)
    {
        return null;
    }

    @Override
    Time getTime(SQLContext ctx)
    {
        return null;
    }

    @Override
    Timestamp getTimestamp(SQLContext ctx)
    {
        return null;
    }

    @Override
    Object getObject()
    {
        return null;
    }

    @Override
    public byte[] getAsBytes()
    {
        return null;
    }
}
