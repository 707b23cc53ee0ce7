package com.bridarix.jdbc;

import com.bridarix.impl.util.ArrayUtils;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A ResultSet with no rows that can still describe its columns. Row and cursor calls fail with an
 * SQLException, while next(), close(), clearWarnings() and most metadata calls succeed. Callers
 * can therefore iterate it like any result and read its column shape without special-casing.
 */
public class EmptyResultSet implements ResultSet {

    /**
     * The three arrays are parallel, indexed by zero-based column position. Entry i describes JDBC
     * column i + 1.
     */
    private final String[] columnLabels;
    private final int[] types;
    private final String[] typeNames;

    /**
     * Builds a result with zero columns, so getMetaData().getColumnCount() returns 0 and every
     * column accessor on the metadata is out of range.
     */
    public EmptyResultSet() {
        this(new String[0], new int[0], new String[0]);
    }

    /**
     * The arrays are stored as given and never copied. Changes a caller makes to them afterwards
     * show through the metadata.
     */
    public EmptyResultSet(String[] columnLabels, int[] types, String[] typeNames) {
        this.columnLabels = columnLabels;
        this.types = types;
        this.typeNames = typeNames;
        // The lengths must match, because the metadata indexes all three arrays with the same
        // column number. This is checked only when assertions are enabled. Otherwise a mismatch
        // first surfaces as an ArrayIndexOutOfBoundsException from getColumnType,
        // getColumnTypeName or getColumnName.
        assert ArrayUtils.size(columnLabels) == ArrayUtils.size(types) && ArrayUtils.size(types) == ArrayUtils.size(typeNames);
    }

    /**
     * This is the single failure path for every operation that needs a current row or cursor
     * state. Methods that call it never reach their own return statement; those returns only
     * satisfy the compiler.
     */
    private void throwEmptyResultSet() throws SQLException {
        throw new SQLException("Empty ResultSet");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Returns null for every interface and does not throw. This differs from the metadata
        // object's unwrap, which throws.
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }

    /**
     * There is never a row, so the first call and every later call return false. A standard while
     * (rs.next()) loop runs zero times.
     */
    @Override
    public boolean next() throws SQLException {
        return false;
    }

    /**
     * Closing keeps no state, so repeated calls are harmless.
     */
    @Override
    public void close() throws SQLException {
    }

    /**
     * This throws because no column has been read, so there is no value whose nullness could be
     * reported.
     */
    @Override
    public boolean wasNull() throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public boolean getBoolean(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public byte getByte(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public short getShort(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public int getInt(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public long getLong(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public float getFloat(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public double getDouble(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public byte[] getBytes(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Date getDate(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Time getTime(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public String getString(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public boolean getBoolean(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public byte getByte(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public short getShort(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public int getInt(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public long getLong(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public float getFloat(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public double getDouble(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public byte[] getBytes(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Date getDate(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Time getTime(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    /**
     * Warnings cannot be read and throw here, but clearWarnings() below succeeds silently.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    /**
     * This does nothing and does not throw, so generic cleanup code that clears warnings before
     * closing works on this result.
     */
    @Override
    public void clearWarnings() throws SQLException {
    }

    @Override
    public String getCursorName() throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    /**
     * Each call builds a new metadata object. It reads the three arrays held by this result set,
     * so the column count and types stay the same across calls.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return new ResultSetMetaData() {

            @Override
            public <T> T unwrap(Class<T> iface) throws SQLException {
                // The metadata wrapper methods throw, unlike unwrap and isWrapperFor on the result
                // set itself.
                throwEmptyResultSet();
                return null;
            }

            @Override
            public boolean isWrapperFor(Class<?> iface) throws SQLException {
                throwEmptyResultSet();
                return false;
            }

            @Override
            public int getColumnCount() throws SQLException {
                // The column count comes from the types array. With the no-argument constructor
                // this is 0.
                return ArrayUtils.size(types);
            }

            @Override
            public boolean isAutoIncrement(int column) throws SQLException {
                return false;
            }

            @Override
            public boolean isCaseSensitive(int column) throws SQLException {
                return false;
            }

            @Override
            public boolean isSearchable(int column) throws SQLException {
                return false;
            }

            @Override
            public boolean isCurrency(int column) throws SQLException {
                return false;
            }

            // 0 is the value of ResultSetMetaData.columnNoNulls. Every column is therefore
            // reported as not nullable.
            @Override
            public int isNullable(int column) throws SQLException {
                return 0;
            }

            @Override
            public boolean isSigned(int column) throws SQLException {
                return false;
            }

            @Override
            public int getColumnDisplaySize(int column) throws SQLException {
                // Every column reports a fixed display size of 255, whatever its type.
                return 255;
            }

            @Override
            public String getColumnLabel(int column) throws SQLException {
                // The label is always null here. The stored labels are returned through
                // getColumnName instead.
                return null;
            }

            @Override
            public String getColumnName(int column) throws SQLException {
                // Columns are numbered from 1, as in JDBC. Column 1 reads columnLabels[0]. Passing
                // 0 or a value above getColumnCount() throws ArrayIndexOutOfBoundsException, not
                // SQLException.
                return columnLabels[column -1];
            }

            @Override
            public String getSchemaName(int column) throws SQLException {
                return null;
            }

            @Override
            public int getPrecision(int column) throws SQLException {
                return 0;
            }

            @Override
            public int getScale(int column) throws SQLException {
                return 0;
            }

            @Override
            public String getTableName(int column) throws SQLException {
                return null;
            }

            @Override
            public String getCatalogName(int column) throws SQLException {
                return null;
            }

            @Override
            public int getColumnType(int column) throws SQLException {
                // Same one-based mapping: for column 2, this returns types[1]. The value is
                // whatever java.sql.Types code the caller supplied.
                return types[column - 1];
            }

            @Override
            public String getColumnTypeName(int column) throws SQLException {
                // Same one-based mapping into typeNames, with the same out-of-range behaviour as
                // getColumnName.
                return typeNames[column - 1];
            }

            @Override
            public boolean isReadOnly(int column) throws SQLException {
                return false;
            }

            @Override
            public boolean isWritable(int column) throws SQLException {
                return false;
            }

            @Override
            public boolean isDefinitelyWritable(int column) throws SQLException {
                return false;
            }

            @Override
            public String getColumnClassName(int column) throws SQLException {
                return null;
            }
        };
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    /**
     * Label lookup throws even when the label is one of the stored column labels. Labels can only
     * be read through the metadata.
     */
    @Override
    public int findColumn(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public Reader getCharacterStream(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Reader getCharacterStream(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    /**
     * Cursor position queries throw instead of reporting position. A caller that wants to know
     * whether this result has rows must use next().
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public boolean isFirst() throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public boolean isLast() throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public void beforeFirst() throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void afterLast() throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public boolean first() throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public boolean last() throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public int getRow() throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    /**
     * Every positioning call throws, including moves that would land before the first row or after
     * the last.
     */
    @Override
    public boolean absolute(int row) throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public boolean relative(int rows) throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public boolean previous() throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    /**
     * Fetch tuning throws as well, so drivers or pools that set a fetch size on every result must
     * not receive this class.
     */
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public void setFetchSize(int rows) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public int getFetchSize() throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    /**
     * Type, concurrency and holdability cannot be queried either. Each throws instead of returning
     * a ResultSet constant.
     */
    @Override
    public int getType() throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public int getConcurrency() throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throwEmptyResultSet();
        return false;
    }

    /**
     * Every update method throws. This result is read-only in practice, even though the metadata
     * reports isReadOnly as false.
     */
    @Override
    public void updateNull(int columnIndex) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateShort(int columnIndex, short x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateInt(int columnIndex, int x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateLong(int columnIndex, long x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateString(int columnIndex, String x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateDate(int columnIndex, Date x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateTime(int columnIndex, Time x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateObject(int columnIndex, Object x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateNull(String columnLabel) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateByte(String columnLabel, byte x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateShort(String columnLabel, short x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateInt(String columnLabel, int x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateLong(String columnLabel, long x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateFloat(String columnLabel, float x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateDouble(String columnLabel, double x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateString(String columnLabel, String x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateDate(String columnLabel, Date x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateTime(String columnLabel, Time x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateObject(String columnLabel, Object x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void insertRow() throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateRow() throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void deleteRow() throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void refreshRow() throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throwEmptyResultSet();
    }

    /**
     * There is no owning Statement, and asking for one throws instead of returning null.
     */
    @Override
    public Statement getStatement() throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Array getArray(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Ref getRef(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public java.sql.Blob getBlob(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public java.sql.Clob getClob(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Array getArray(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public URL getURL(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public URL getURL(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateRef(String columnLabel, Ref x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateArray(String columnLabel, Array x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public RowId getRowId(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public RowId getRowId(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public int getHoldability() throws SQLException {
        throwEmptyResultSet();
        return 0;
    }

    /**
     * This always reports itself as closed, even before close() is called and while next() still
     * succeeds. Code that skips closed results will therefore never read from it.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return true;
    }

    @Override
    public void updateNString(int columnIndex, String nString) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateNString(String columnLabel, String nString) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public NClob getNClob(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public NClob getNClob(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public String getNString(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public String getNString(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        throwEmptyResultSet();
    }

    /**
     * Unlike the other getters, this typed getObject returns null without throwing. A caller
     * cannot tell it apart from a SQL NULL value.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return null;
    }

    /**
     * The same as the index form: this returns null for any label, and nothing checks it against
     * the stored column labels.
     */
    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return null;
    }
}
