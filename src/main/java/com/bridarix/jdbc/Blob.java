/*
 * Keeps a BLOB as one byte array that every method reads or replaces. checkPosition turns 1-based
 * positions into array indexes, reads copy out ranges, and setBytes and truncate swap in a resized
 * copy. The byte[] constructor and getBytes() share the array with the caller rather than copying
 * it.
 */
package com.bridarix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Blob held in memory. Positions are 1-based, as in java.sql.Blob.
 */
public class Blob implements java.sql.Blob
{
    private byte[] data;

    public Blob()
    {
        data = new byte[0];
    }

    public Blob(byte[] bytes)
    {
        data = bytes;
    }

    public Blob(java.sql.Blob blob) throws SQLException
    {
        data = blob.getBytes(1, (int) blob.length());
    }

    public byte[] getBytes()
    {
        return data;
    }

    /**
     * The bytes as text in the platform default charset.
     */
    @Override
    public String toString()
    {
        return new String(data);
    }

    @Override
    public long length()
    {
        return data.length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException
    {
        int start = checkPosition(pos);
        // Reads past the end are cut short: with 5 bytes, pos 4 and length 10 give start 3 and
        // return the 2 bytes at indexes 3 and 4.
        return Arrays.copyOfRange(data, start, start + Math.min(length, data.length - start));
    }

    private int checkPosition(long pos) throws SQLException
    {
        // pos may be one past the last byte, which allows an empty read or an append at the end
        // but never opens a gap.
        if (pos < 1 || pos > data.length + 1)
            throw new SQLException(String.format("Blob position %d is outside 1-%d", pos, data.length + 1));
        return (int) pos - 1;
    }

    /**
     * Reads the bytes chunk by chunk.
     */
    @Override
    public InputStream getBinaryStream()
    {
        return new ChunkedInputStream(new ValueStream(data), false);
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException
    {
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException
    {
        // Tries each start index in turn; for bytes a b c a b, pattern a b and start 2, indexes 1,
        // 2 and 3 are tried and 4 is returned.
        for (int n = checkPosition(start); n + pattern.length <= data.length; n++) {
            if (Arrays.equals(data, n, n + pattern.length, pattern, 0, pattern.length))
                return n + 1;
        }
        return -1;
    }

    @Override
    public long position(java.sql.Blob pattern, long start) throws SQLException
    {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException
    {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    /**
     * Overwrites from pos on, growing the blob when the bytes reach past its end.
     */
    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException
    {
        int start = checkPosition(pos);
        // Since start is at most data.length, growing never leaves unwritten bytes between the old
        // end and the new ones.
        if (start + len > data.length)
            data = Arrays.copyOf(data, start + len);
        System.arraycopy(bytes, offset, data, start, len);
        return len;
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException
    {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public void truncate(long len) throws SQLException
    {
        // len + 1 goes through checkPosition, so len may range from 0 to the current length, and
        // the first len bytes are kept.
        data = Arrays.copyOf(data, checkPosition(len + 1));
    }

    @Override
    public void free()
    {
        data = new byte[0];
    }
}
