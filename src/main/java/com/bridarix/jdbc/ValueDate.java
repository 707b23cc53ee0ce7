/*
 * Holds a java.sql.Date. Its text form needs the time zone of an SQLContext, so the context-free
 * getString always throws. The timestamp getters build a Timestamp from the same epoch
 * milliseconds and ignore the context. getAsBytes encodes those milliseconds.
 */
package com.bridarix.jdbc;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

public class ValueDate extends Value
{
    Date value;

    public ValueDate()
    {
    }

    public ValueDate(Date val)
    {
        value = val;
    }

    /**
     * A java.sql.Date is kept as is, and any other java.util.Date is copied by its millisecond
     * value. Other types throw IllegalArgumentException, and null throws NullPointerException from
     * getClass.
     */
    public ValueDate(Object val)
    {
        if (val instanceof Date)
            value = (Date) val;
        else if (val instanceof java.util.Date)
            value = new Date(((java.util.Date) val).getTime());
        else
            throw new IllegalArgumentException("Unable to convert: " + val.getClass().getName()
                + " into a Date");
    }

    @Override
    int getType()
    {
        return typeDate;
    }

    @Override
    String getString() throws SQLException
    {
        throw new SQLException("Date requires a TimeZone");
    }

    @Override
    String getString(SQLContext cx)
    {
        // Formats as yyyy-MM-dd in the context's zone, so the same instant can print as different
        // days in different zones.
        return getDateFormatter(cx.getTimeZone()).format(value);
    }

    @Override
    Timestamp getTimestamp() throws SQLException
    {
        // The context-taking form ignores its context, so this works without one, unlike
        // getString.
        return getTimestamp(null);
    }

    @Override
    Timestamp getTimestamp(SQLContext cx) throws SQLException
    {
        return new Timestamp(value.getTime());
    }

    @Override
    Date getDate()
    {
        return value;
    }

    @Override
    Date getDate(SQLContext ctx) throws SQLException
    {
        return getDate();
    }

    @Override
    Object getObject()
    {
        return getDate();
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException
    {
        dataStream.encodeDate(value);
    }

    @Override
    public byte[] getAsBytes()
    {
        return Conversions.toBytes(value.getTime());
    }
}
