/*
 * Wraps text from a result set and converts it when asked. Every numeric getter goes through
 * getBigDecimal on the trimmed text, so all of them share its parse rules and its SQLException
 * with the conversion-error state. Dates, times and timestamps are parsed from the trimmed text
 * too.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;

/**
 * String value in a resultset. Numbers, booleans, dates and times are parsed from the text.
 */
public class ValueString extends Value
{
    String value;

    public ValueString(String val)
    {
        value = val;
    }

    @Override
    int getType()
    {
        return typeString;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream)
    {
        dataStream.encodeString(value);
    }

    @Override
    String getString()
    {
        return value;
    }

    @Override
    Object getObject()
    {
        return value;
    }

    @Override
    public byte[] getAsBytes()
    {
        // Encoded with the platform default charset.
        return value.getBytes();
    }

    @Override
    BigDecimal getBigDecimal() throws SQLException
    {
        try {
            // Trimmed first, so " 12.5 " parses; BigDecimal also accepts exponent forms such as
            // "1e3".
            return new BigDecimal(value.trim());
        } catch (NumberFormatException exception) {
            throw new SQLException(String.format("'%s' is not a number", value), SQLState.CONVERSION_ERROR.getState());
        }
    }

    /**
     * A fraction is dropped, so "12.7" gives 12.
     */
    @Override
    long getLong() throws SQLException
    {
        return getBigDecimal().longValue();
    }

    @Override
    int getInt() throws SQLException
    {
        // Narrowed from the long, keeping the low bits: "70000" as a short gives 4464.
        return (int) getLong();
    }

    @Override
    short getShort() throws SQLException
    {
        return (short) getLong();
    }

    @Override
    byte getByte() throws SQLException
    {
        return (byte) getLong();
    }

    @Override
    double getDouble() throws SQLException
    {
        return getBigDecimal().doubleValue();
    }

    /**
     * "true" and "false" in any case, else a nonzero number is true.
     */
    @Override
    boolean getBoolean() throws SQLException
    {
        String text = value.trim();
        if (text.equalsIgnoreCase("true"))
            return true;
        if (text.equalsIgnoreCase("false"))
            return false;
        // Any other text has to be a number: "2" is true, "0.4" is false because the fraction is
        // dropped, and "yes" throws.
        return getLong() != 0;
    }

    /**
     * Parsed as yyyy-MM-dd in the context's time zone.
     */
    @Override
    Date getDate(SQLContext ctx) throws SQLException
    {
        try {
            return new Date(getDateFormatter(ctx.getTimeZone()).parse(value.trim()).getTime());
        } catch (ParseException exception) {
            throw new SQLException(String.format("'%s' is not a date", value), SQLState.CONVERSION_ERROR.getState());
        }
    }

    @Override
    Timestamp getTimestamp(SQLContext ctx) throws SQLException
    {
        try {
            // Needs the form yyyy-[m]m-[d]d hh:mm:ss[.f...] and reads it in the JVM default zone;
            // the context isn't used.
            return Timestamp.valueOf(value.trim());
        } catch (IllegalArgumentException exception) {
            throw new SQLException(String.format("'%s' is not a timestamp", value), SQLState.CONVERSION_ERROR.getState());
        }
    }

    @Override
    Time getTime(SQLContext ctx) throws SQLException
    {
        try {
            // Needs hh:mm:ss, read in the JVM default zone; the context isn't used.
            return Time.valueOf(value.trim());
        } catch (IllegalArgumentException exception) {
            throw new SQLException(String.format("'%s' is not a time", value), SQLState.CONVERSION_ERROR.getState());
        }
    }
}
