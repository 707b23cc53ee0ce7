/*
 * Turns a boolean, a byte or a long into its raw bytes, most significant byte first, through
 * static helpers that keep no state.
 */
package com.bridarix.jdbc;

/**
 * Raw byte forms of values, big-endian.
 */
public class Conversions
{
    public static byte[] toBytes(boolean value)
    {
        return new byte[] { (byte) (value ? 1 : 0) };
    }

    public static byte[] toBytes(byte value)
    {
        return new byte[] { value };
    }

    public static byte[] toBytes(long value)
    {
        byte[] bytes = new byte[8];
        for (int n = 7; n >= 0; n--) {
            bytes[n] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }
}
