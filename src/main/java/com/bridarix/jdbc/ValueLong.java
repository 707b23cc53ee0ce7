package com.bridarix.jdbc;

import java.math.BigDecimal;

/**
 * Scaled long in a resultset: the value is value * 10^-scale, so (12345, 2) is 123.45. Integer
 * getters drop the fraction.
 */
public class ValueLong extends Value
{
    long value;
    int scale;

    public ValueLong(long val)
    {
        // Scale 0 makes the value a plain integer.
        this(val, 0);
    }

    public ValueLong(long val, int scale)
    {
        value = val;
        this.scale = scale;
    }

    @Override
    int getType()
    {
        return typeLong;
    }

    @Override
    int getScale()
    {
        return scale;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream)
    {
        dataStream.encodeScaledLong(value, scale);
    }

    @Override
    String getString()
    {
        return getString(value, scale);
    }

    @Override
    long getLong()
    {
        // E.g. (-12345, 2) gives -123, and (5, -2) gives 500.
        return reScale(value, scale, 0);
    }

    @Override
    int getInt()
    {
        // Narrowing keeps the low-order bits, so large values wrap.
        return (int) getLong();
    }

    @Override
    short getShort()
    {
        return (short) getLong();
    }

    @Override
    byte getByte()
    {
        return (byte) getLong();
    }

    /**
     * getLong drops the fraction, so the unscaled value is used here.
     */
    @Override
    double getDouble()
    {
        return getBigDecimal().doubleValue();
    }

    @Override
    BigDecimal getBigDecimal()
    {
        // Exact, because the decimal is built from the unscaled value and the scale.
        return BigDecimal.valueOf(value, scale);
    }

    @Override
    boolean getBoolean()
    {
        // Tests the unscaled value, so (5, 2) is true even though getLong gives 0.
        return value != 0;
    }

    /**
     * A Long when unscaled, else a BigDecimal.
     */
    @Override
    Object getObject()
    {
        return scale == 0 ? (Object) value : getBigDecimal();
    }

    @Override
    public byte[] getAsBytes()
    {
        // Only the unscaled value is encoded. The scale is not.
        return Conversions.toBytes(value);
    }
}
