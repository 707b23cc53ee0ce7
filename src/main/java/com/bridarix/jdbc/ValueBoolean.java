/*
 * Holds a boolean, written with encodeBoolean and boxed by getObject. Every numeric getter widens
 * getByte, so true reads as 1 and false as 0.
 */
package com.bridarix.jdbc;

import java.sql.SQLException;

public class ValueBoolean extends Value
{
    boolean value;

    public ValueBoolean()
    {
    }

    public ValueBoolean(boolean v)
    {
        value = v;
    }

    /**
     * A Boolean is used as is, and a Number is true when its intValue is nonzero, so 0.5 truncates
     * to 0 and gives false. Anything else goes through parseBoolean, which accepts only "true" in
     * any case, so "yes" gives false. A null argument throws NullPointerException.
     */
    public ValueBoolean(Object v)
    {
        if (v instanceof Boolean)
            value = (Boolean) v;
        else if (v instanceof Number)
            value = ((Number) v).intValue() == 0 ? false : true;
        else
            value = Boolean.parseBoolean(v.toString());
    }

    @Override
    int getType()
    {
        return typeBoolean;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream) throws SQLException
    {
        dataStream.encodeBoolean(value);
    }

    @Override
    String getString()
    {
        return Boolean.toString(value);
    }

    @Override
    boolean getBoolean()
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
        return Conversions.toBytes(value);
    }

    @Override
    byte getByte()
    {
        return (byte) (value ? 1 : 0);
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
    float getFloat()
    {
        return (getByte());
    }

    @Override
    double getDouble()
    {
        return (getByte());
    }
}
