/*
 * Keeps a CLOB as one String that each change replaces. checkPosition turns 1-based positions into
 * string indexes, reads take substrings, and setString and truncate build a new string from pieces
 * of the old one. Lengths and positions count UTF-16 chars, while getBytes and the ASCII stream
 * use the platform default charset.
 */
package com.bridarix.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;

/**
 * Clob held in memory. Positions are 1-based, as in java.sql.Clob.
 */
public class Clob implements java.sql.Clob
{
    private String data;

    public Clob()
    {
        data = "";
    }

    public Clob(String string)
    {
        data = string;
    }

    public Clob(java.sql.Clob clob) throws SQLException
    {
        data = clob.getSubString(1, (int) clob.length());
    }

    public String getString()
    {
        return data;
    }

    /**
     * Uses the platform default charset.
     */
    public byte[] getBytes()
    {
        return data.getBytes();
    }

    @Override
    public long length()
    {
        return data.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException
    {
        int start = checkPosition(pos);
        // Clipped at the end of the text: "hello" with pos 4 and length 10 gives "lo".
        return data.substring(start, start + Math.min(length, data.length() - start));
    }

    private int checkPosition(long pos) throws SQLException
    {
        // Allowing data.length() + 1 lets a caller append at the end or ask for an empty
        // substring.
        if (pos < 1 || pos > data.length() + 1)
            throw new SQLException(String.format("Clob position %d is outside 1-%d", pos, data.length() + 1));
        return (int) pos - 1;
    }

    @Override
    public Reader getCharacterStream()
    {
        return new StringReader(data);
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException
    {
        return new StringReader(getSubString(pos, (int) length));
    }

    /**
     * Reads the text chunk by chunk.
     */
    @Override
    public InputStream getAsciiStream()
    {
        // The bytes come from the platform default charset, so characters outside ASCII are
        // encoded as that charset does.
        return new ChunkedInputStream(new ValueStream(getBytes()), true);
    }

    @Override
    public long position(String searchstr, long start) throws SQLException
    {
        int index = data.indexOf(searchstr, checkPosition(start));
        // indexOf is 0-based, so a found index is shifted up by one, and -1 is kept for not found.
        return index < 0 ? -1 : index + 1;
    }

    @Override
    public long position(java.sql.Clob searchstr, long start) throws SQLException
    {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException
    {
        return setString(pos, str, 0, str.length());
    }

    /**
     * Overwrites from pos on, growing the clob when the text reaches past its end.
     */
    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException
    {
        int start = checkPosition(pos);
        // With "hello", pos 2 and "XY", start is 1 and the tail is "lo", giving "hXYlo"; with pos
        // 5 and "abc" nothing follows, giving "hellabc".
        String tail = start + len < data.length() ? data.substring(start + len) : "";
        data = data.substring(0, start) + str.substring(offset, offset + len) + tail;
        return len;
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException
    {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException
    {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public void truncate(long len) throws SQLException
    {
        // The first len chars are kept; len may range from 0 to the current length.
        data = data.substring(0, checkPosition(len + 1));
    }

    @Override
    public void free()
    {
        data = "";
    }
}
