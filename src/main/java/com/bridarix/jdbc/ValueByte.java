/*
 * Holds a byte but reports typeShort and is written through encodeInt. Every wider getter widens
 * the byte. getString uses Value.getString with scale 0, which returns String.valueOf.
 */
package com.bridarix.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

public class ValueByte extends Value
{
    private byte value;

    public ValueByte(byte val)
    {
        value = val;
    }

    /**
     * A Number is narrowed by byteValue, so 300 becomes 44, and a Boolean maps to 1 or 0. Other
     * input is parsed as text, and parseByte throws NumberFormatException outside -128 to 127,
     * e.g. "300".
     */
    public ValueByte(Object val)
    {
        if (val instanceof Number)
            value = ((Number) val).byteValue();
        else if (val instanceof Boolean)
            value = (byte) (Boolean.TRUE.equals(val) ? 1 : 0);
        else
            value = Byte.parseByte(val.toString());
    }

    @Override
    int getType()
    {
        return typeShort;
    }

    @Override
    int getScale()
    {
        return 0;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException
    {
        dataStream.encodeInt(value);
    }

    @Override
    String getString()
    {
        return (getString(value, 0));
    }

    @Override
    byte getByte()
    {
        return value;
    }

    @Override
    short getShort()
    {
        return getByte();
    }

    @Override
    int getInt()
    {
        return (getByte());
    }

    @Override
    long getLong()
    {
        return (getByte());
    }

    @Override
    double getDouble()
    {
        return (getByte());
    }

    @Override
    float getFloat()
    {
        return (getByte());
    }

    @Override
    BigDecimal getBigDecimal() throws SQLException
    {
        // The byte is the unscaled value with scale 0, so -5 gives -5.
        return BigDecimal.valueOf(value, 0);
    }

    @Override
    Object getObject()
    {
        return getByte();
    }

    @Override
    public byte[] getAsBytes()
    {
        return Conversions.toBytes(getByte());
    }
}
