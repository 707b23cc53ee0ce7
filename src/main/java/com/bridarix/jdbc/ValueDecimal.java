/*
 * Holds a BigDecimal from a result set; every getter derives from this one value, and getAsBytes
 * gives the unscaled value whose scale getScale reports.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;

/**
 * Decimal of any precision and scale in a resultset.
 */
public class ValueDecimal extends Value
{
    BigDecimal value;

    public ValueDecimal(BigDecimal val)
    {
        value = val;
    }

    @Override
    int getType()
    {
        return typeNumber;
    }

    @Override
    int getScale()
    {
        return value.scale();
    }

    @Override
    void encodeValue(EncodedDataStream dataStream)
    {
        dataStream.encodeDecimal(value);
    }

    @Override
    String getString()
    {
        // toPlainString keeps exponents out: 1E+3 prints as 1000.
        return value.toPlainString();
    }

    @Override
    BigDecimal getBigDecimal()
    {
        return value;
    }

    @Override
    double getDouble()
    {
        return value.doubleValue();
    }

    /**
     * Integer getters drop the fraction.
     */
    @Override
    long getLong()
    {
        return value.longValue();
    }

    @Override
    int getInt()
    {
        // intValue, shortValue and byteValue keep only the low-order bits on overflow: 300 as a
        // byte gives 44.
        return value.intValue();
    }

    @Override
    short getShort()
    {
        return value.shortValue();
    }

    @Override
    byte getByte()
    {
        return value.byteValue();
    }

    @Override
    boolean getBoolean()
    {
        // Any nonzero value is true, and 0.00 is false.
        return value.signum() != 0;
    }

    @Override
    Object getObject()
    {
        return value;
    }

    /**
     * The unscaled value's two's-complement bytes.
     */
    @Override
    public byte[] getAsBytes()
    {
        // Example: 123.45 has the unscaled value 12345, giving the bytes 0x30, 0x39; the scale
        // isn't in the bytes.
        return value.unscaledValue().toByteArray();
    }
}
