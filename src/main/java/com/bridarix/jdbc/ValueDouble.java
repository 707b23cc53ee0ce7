/*
 * Holds a double from a result set; each getter converts it with a Java cast or the Double and
 * BigDecimal factory methods.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;

public class ValueDouble extends Value
{
    double value;

    public ValueDouble(double val)
    {
        value = val;
    }

    @Override
    int getType()
    {
        return typeDouble;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream)
    {
        dataStream.encodeDouble(value);
    }

    @Override
    String getString()
    {
        return Double.toString(value);
    }

    @Override
    double getDouble()
    {
        return value;
    }

    /**
     * Integer getters truncate toward zero.
     */
    @Override
    long getLong()
    {
        // Java narrowing: NaN gives 0, and values beyond the long range clamp to Long.MIN_VALUE or
        // Long.MAX_VALUE.
        return (long) value;
    }

    @Override
    int getInt()
    {
        return (int) value;
    }

    @Override
    short getShort()
    {
        // The cast goes through int, so only the low 16 bits of that int are kept.
        return (short) value;
    }

    @Override
    byte getByte()
    {
        return (byte) value;
    }

    @Override
    boolean getBoolean()
    {
        // NaN counts as true, since it isn't equal to 0.
        return value != 0;
    }

    @Override
    BigDecimal getBigDecimal()
    {
        // valueOf goes through Double.toString, so 0.1 gives 0.1 and not its binary expansion.
        return BigDecimal.valueOf(value);
    }

    @Override
    Object getObject()
    {
        return value;
    }

    /**
     * Encodes the IEEE 754 bits.
     */
    @Override
    public byte[] getAsBytes()
    {
        return Conversions.toBytes(Double.doubleToLongBits(value));
    }
}
