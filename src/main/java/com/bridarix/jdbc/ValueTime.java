/*
 * Holds a java.sql.Time from a result set; the Time and Timestamp getters keep the same instant,
 * while text can only be had with a time zone.
 */
package com.bridarix.jdbc;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public class ValueTime extends Value
{
    Time value;

    public ValueTime(Time val)
    {
        value = val;
    }

    @Override
    int getType()
    {
        return typeTimeType;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream)
    {
        dataStream.encodeTime(value);
    }

    @Override
    String getString() throws SQLException
    {
        // Formatting needs a zone, so only the SQLContext overload gives text.
        throw new SQLException("Time requires a TimeZone");
    }

    @Override
    String getString(SQLContext cx)
    {
        return getSimpleTime(cx.getTimeZone()).format(value);
    }

    @Override
    Time getTime()
    {
        return value;
    }

    @Override
    Time getTime(SQLContext ctx)
    {
        return value;
    }

    @Override
    Timestamp getTimestamp()
    {
        return new Timestamp(value.getTime());
    }

    @Override
    Timestamp getTimestamp(SQLContext ctx)
    {
        return getTimestamp();
    }

    @Override
    Object getObject()
    {
        return value;
    }

    @Override
    public byte[] getAsBytes()
    {
        // The time's milliseconds since the epoch, as a long.
        return Conversions.toBytes(value.getTime());
    }
}
