/*
 * Abstract base for one column value. Each subclass holds a typed value, reports a type code
 * through getType, writes itself with encodeValue and overrides the getters it can convert to.
 * Most getters here throw SQLException through throwConversionNotImplemented. getBoolean, getFloat
 * and getDouble are derived from getLong and getScale, and the byte, stream, Blob and Clob getters
 * are built from getString(ctx). Getters that take an SQLContext fall back to their context-free
 * forms unless a subclass needs the context. Static helpers format and rescale scaled longs, and
 * per-thread date formatters get their time zone set on every request.
 */
package com.bridarix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

/**
 * Base class representing a Bridarix SQL value in a resultset
 */

public abstract class Value implements TimeValues
{
    /**
     * Type codes returned by getType. The base class reports Null (0).
     */
    public static final int Null = 0;
    public static final int typeString = 1;
    public static final int typeChar = 2;
    public static final int Varchar = 3;
    public static final int typeShort = 4;
    public static final int typeInt = 5;
    public static final int typeLong = 6;
    public static final int typeFloat = 7;
    public static final int typeDouble = 8;
    public static final int typeDate = 9;
    public static final int typeTimestamp = 10;
    public static final int typeTimeType = 11;
    public static final int Asciiblob = 12;
    public static final int Binaryblob = 13;
    public static final int BlobPtr = 14;
    public static final int typeSqlTimestamp = 15;
    public static final int ClobPtr = 16;
    public static final int typeBiginteger = 17;
    public static final int typeNumber = 18;
    public static final int typeBytes = 19;
    public static final int typeBinChar = 20;
    public static final int typeVarBinChar = 21;
    public static final int typeBoolean = 22;

    /**
     * Ref view of the enclosing value. getObject delegates to the outer Value, while the map form
     * and setObject throw through notYetImplemented.
     */
    private class ValueRef implements Ref
    {
        private final String columnTypeName;

        public ValueRef(String sqlType)
        {
            columnTypeName = sqlType;
        }

        @Override
        public String getBaseTypeName() throws SQLException
        {
            return columnTypeName;
        }

        @SuppressWarnings("rawtypes")
        @Override
        public Object getObject(Map<String, Class<?>> map) throws SQLException
        {
            Utils.notYetImplemented();
            // notYetImplemented always throws, so this return only satisfies the compiler.
            return null;
        }

        @Override
        public Object getObject() throws SQLException
        {
            return Value.this.getObject();
        }

        @Override
        public void setObject(Object value) throws SQLException
        {
            Utils.notYetImplemented();
        }
    }

    int getType()
    {
        return Null;
    }

    abstract void encodeValue(EncodedDataStream dataStream) throws SQLException;

    abstract String getString() throws SQLException;

    /**
     * Subclasses whose text depends on a time zone, such as ValueDate, override this form.
     */
    String getString(SQLContext ctx) throws SQLException
    {
        return getString();
    }

    int getScale()
    {
        return 0;
    }

    byte getByte() throws SQLException
    {
        throwConversionNotImplemented("byte");
        return 0;
    }

    short getShort() throws SQLException
    {
        throwConversionNotImplemented("short");
        return 0;
    }

    int getInt() throws SQLException
    {
        throwConversionNotImplemented("int");
        return 0;
    }

    long getLong() throws SQLException
    {
        throwConversionNotImplemented("long");
        return 0L;
    }

    BigDecimal getBigDecimal() throws SQLException
    {
        throwConversionNotImplemented("bigdecimal");
        return null;
    }

    /**
     * Builds seconds plus a fraction as a BigDecimal. Only whole seconds are taken from millis,
     * and the sub-second digits come from fraction, which is read at nanosecond scale 9. With
     * fraction 0 the result is whole seconds, e.g. millis 1500 gives 1.
     */
    BigDecimal getBigDecimalFromDateType(long millis, int fraction)
    {
        int scale = 0;
        long seconds = millis / 1000;
        if (fraction > 0) {
            scale = NANOSECONDS_SCALE;
            int factor = 1;
            int divisor = 1000000000;
            // Strips trailing zeros from fraction, lowering scale by one for each. For millis 1500
            // and fraction 500000000, the loop stops at factor 100000000, divisor 10 and scale 1,
            // giving 1*10+5 = 15, which becomes 1.5.
            while (fraction % (10 * factor) == 0) {
                factor *= 10;
                divisor /= 10;
                scale--;
            }
            // Division truncates toward zero. Stepping back one second lets the positive fraction
            // count up from below, e.g. millis -1500 gives -1, then -2, then -2*10+5 = -15, which
            // becomes -1.5, and millis -500 gives 0, then -1, then -5, which becomes -0.5.
            if (millis % 1000 < 0)
                seconds--;
            seconds = seconds * divisor + fraction / factor;
        }
        return new BigDecimal(seconds).movePointLeft(scale);
    }

    byte[] getBytes(SQLContext cx) throws SQLException
    {
        // A null string passes through as null bytes. Conversion uses the platform default
        // charset.
        String data = getString(cx);
        if (data == null) {
            return null;
        } else {
            return data.getBytes();
        }
    }

    Blob getBlob(SQLContext cx) throws SQLException
    {
        // A null byte array gives a null Blob rather than an empty one.
        return getBytes(cx) == null ? null : new Blob(getBytes(cx));
    }

    Clob getClob(SQLContext cx) throws SQLException
    {
        return getString(cx) == null ? null : new Clob(getString(cx));
    }

    boolean getBoolean() throws SQLException
    {
        // Any nonzero long is true. Types whose getLong throws also throw here.
        return getLong() != 0;
    }

    float getFloat() throws SQLException
    {
        return (float) getDouble();
    }

    /**
     * Applies getScale to getLong by repeated division or multiplication by 10. For example, 12345
     * with scale 2 gives 123.45, and 12 with scale -2 gives 1200.
     */
    double getDouble() throws SQLException
    {
        int scale = getScale();
        double ret = getLong();
        if (scale > 0) {
            do
                ret /= 10;
            while (--scale > 0);
        } else if (scale < 0) {
            do
                ret *= 10;
            while (++scale < 0);
        }
        return (ret);
    }

    Date getDate() throws SQLException
    {
        throwConversionNotImplemented("date");
        return null;
    }

    Timestamp getTimestamp() throws SQLException
    {
        throwConversionNotImplemented("timestamp");
        return null;
    }

    Time getTime() throws SQLException
    {
        throwConversionNotImplemented("time");
        return null;
    }

    Date getDate(SQLContext ctx) throws SQLException
    {
        throwConversionNotImplemented("date");
        return null;
    }

    Timestamp getTimestamp(SQLContext ctx) throws SQLException
    {
        throwConversionNotImplemented("timestamp");
        return null;
    }

    Time getTime(SQLContext ctx) throws SQLException
    {
        throwConversionNotImplemented("time");
        return null;
    }

    Object getObject() throws SQLException
    {
        throwConversionNotImplemented("object");
        return null;
    }

    Object getObject(SQLContext ctx) throws SQLException
    {
        return getObject();
    }

    void throwConversionNotImplemented(String dataType) throws SQLException
    {
        // The message names the runtime subclass, not Value.
        throw new SQLException(String.format("%s does not support conversion to %s", getClass()
            .getName(), dataType));
    }

    /**
     * Formats a long whose last scale digits are decimals. For example, -12345 with scale 2 is
     * written as "54.321-" and reversed to "-123.45". There is no leading zero, so 5 with scale 3
     * gives ".005". A negative scale never matches an index, so only the plain digits are written.
     */
    public static String getString(long val, int scale)
    {
        if (scale == 0 || val == 0)
            return (String.valueOf(val));
        // digits are written least significant first, then reversed
        char [] result = new char [23];
        long value = val;
        if (value < 0)
            value = -value;
        int resultIndex = 0;
        // Keeps writing zeros until the decimal point position is reached, even after the digits
        // run out.
        while (value > 0 || resultIndex <= scale) {
            if (resultIndex == scale) {
                result[resultIndex++] = '.';
                if (value == 0)
                    break;
            }
            result[resultIndex++] = (char) ('0' + (value % 10));
            value /= 10;
        }
        if (val < 0)
            result[resultIndex++] = '-';
        int length = resultIndex;
        int endIndex = resultIndex - 1;
        // Reverses the characters in place, because digits were written least significant first.
        for (resultIndex = 0; resultIndex < endIndex; resultIndex++, endIndex--) {
            char c = result[resultIndex];
            result[resultIndex] = result[endIndex];
            result[endIndex] = c;
        }
        return new String(result, 0, length);
    }

    public InputStream getInputStream()
    {
        // Values whose getAsBytes returns null give a null stream.
        byte[] bytes = getAsBytes();
        return (bytes == null) ? null : new ByteArrayInputStream(bytes);
    }

    public abstract byte[] getAsBytes();

    public InputStream getAsciiStream(SQLContext ctx) throws SQLException
    {
        String string = getString(ctx);
        // Bytes use the platform default charset.
        return (string == null) ? null : new ByteArrayInputStream(string.getBytes());
    }

    public Reader getCharacterStream(SQLContext ctx) throws SQLException
    {
        String string = getString(ctx);
        return (string == null) ? null : new StringReader(string);
    }

    /**
     * Cached per value, so the sqlType of the first getRef call is kept and later arguments are
     * ignored.
     */
    private ValueRef ref = null;

    public Ref getRef(String sqlType)
    {
        if (ref == null) {
            ref = new ValueRef(sqlType);
        }
        return ref;
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance of every pattern.
     */
    private final static ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>()
    {
        @Override
        protected DateFormat initialValue()
        {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    private final static ThreadLocal<DateFormat> timeFormat = new ThreadLocal<DateFormat>()
    {
        @Override
        protected DateFormat initialValue()
        {
            return new SimpleDateFormat("HH:mm:ss");
        }
    };

    private final static ThreadLocal<DateFormat> timeFormatS = new ThreadLocal<DateFormat>()
    {
        @Override
        protected DateFormat initialValue()
        {
            return new SimpleDateFormat("HH:mm:ss.S");
        }
    };

    private final static ThreadLocal<DateFormat> timestampFormat = new ThreadLocal<DateFormat>()
    {
        @Override
        protected DateFormat initialValue()
        {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    private final static ThreadLocal<DateFormat> timestampFormatS = new ThreadLocal<DateFormat>()
    {
        @Override
        protected DateFormat initialValue()
        {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        }
    };

    /**
     * The same per-thread instance gets a new zone on each call. A formatter already returned
     * switches to that zone too, so use it before requesting another on the same thread.
     */
    protected DateFormat getDateFormatter(TimeZone timeZone)
    {
        DateFormat tf = dateFormat.get();
        tf.setTimeZone(timeZone);
        return (tf);
    }

    protected DateFormat getSimpleTimestamp(TimeZone timeZone)
    {
        DateFormat tf = timestampFormat.get();
        tf.setTimeZone(timeZone);
        return (tf);
    }

    protected DateFormat getFractionsTimestamp(TimeZone timeZone)
    {
        DateFormat tf = timestampFormatS.get();
        tf.setTimeZone(timeZone);
        return (tf);
    }

    protected DateFormat getSimpleTime(TimeZone timeZone)
    {
        DateFormat tf = timeFormat.get();
        tf.setTimeZone(timeZone);
        return (tf);
    }

    protected DateFormat getFractionsTime(TimeZone timeZone)
    {
        DateFormat tf = timeFormatS.get();
        tf.setTimeZone(timeZone);
        return (tf);
    }

    /**
     * Shifts the decimal scale of an unscaled long. For example, 12345 from scale 2 to 4 gives
     * 1234500, and to scale 0 gives 123, because division truncates toward zero.
     */
    public static long reScale(long value, int fromScale, int toScale)
    {
        long ret = value;
        int delta = toScale - fromScale;
        if (delta > 0) {
            for (int n = 0; n < delta; n++)
                ret *= 10;
        } else if (delta < 0) {
            for (int n = 0; n > delta; n--)
                ret /= 10;
        }
        return (ret);
    }
}
