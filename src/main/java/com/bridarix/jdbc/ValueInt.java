package com.bridarix.jdbc;

/**
 * Scaled int in a resultset; the conversions are those of ValueLong.
 */
public class ValueInt extends ValueLong
{
    public ValueInt(int val)
    {
        super(val, 0);
    }

    public ValueInt(int val, int scale)
    {
        super(val, scale);
    }

    @Override
    int getType()
    {
        return typeInt;
    }

    @Override
    void encodeValue(EncodedDataStream dataStream)
    {
        if (scale == 0)
            dataStream.encodeInt((int) value);
        else
            dataStream.encodeScaledLong(value, scale);
    }

    /**
     * An Integer when unscaled, else a BigDecimal.
     */
    @Override
    Object getObject()
    {
        // The cast keeps the value, since it was set from an int.
        return scale == 0 ? (Object) (int) value : getBigDecimal();
    }
}
