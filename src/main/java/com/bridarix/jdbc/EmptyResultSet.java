/*
 * Provides a JDBC ResultSet that holds no rows but can still describe a fixed set of columns. The
 * constructor takes three parallel arrays: column labels, SQL type codes and type names.
 * getMetaData exposes these arrays through an anonymous ResultSetMetaData built on each call. next
 * reports false, close and clearWarnings do nothing, and isClosed reports true. Nearly every data
 * read, cursor move, update and property query goes through throwEmptyResultSet and fails with a
 * SQLException, while unwrap, isWrapperFor and the two Class-taking getObject overloads return
 * null or false instead, so callers can learn the column shape but never read a value.
 */
package com.bridarix.jdbc;

import com.bridarix.impl.util.ArrayUtils;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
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
 * Keeps no row or cursor state. The three arrays are the only fields and are never reassigned, so
 * each method answers the same way no matter which methods were called before it, apart from
 * changes a caller makes to the arrays it passed in.
 */
public class EmptyResultSet implements ResultSet {
    /**
     * Column labels, indexed from zero, so metadata column n reads element n - 1. Only the
     * metadata's getColumnName reads this array; getColumnLabel and findColumn do not.
     */
    private final String[] columnLabels;
    /**
     * SQL type codes returned by getColumnType. The length of this array is what getColumnCount
     * reports, so it decides how many columns the metadata claims to have.
     */
    private final int[] types;
    /**
     * Type names returned by getColumnTypeName, paired by position with the codes in types.
     */
    private final String[] typeNames;

    /**
     * Passes three empty arrays, so the metadata describes no columns. Any getColumnName,
     * getColumnType or getColumnTypeName call on it then indexes outside the array.
     */
    public EmptyResultSet() {
        this(new String[0], new int[0], new String[0]);
    }

    /**
     * The arrays are stored as given, without copying, and must run in parallel, with position i
     * in each describing column i + 1. For example, labels {"id", "name"}, types {Types.INTEGER,
     * Types.VARCHAR} and names {"INT", "VARCHAR"} describe two columns, and column 2 reads back as
     * name with Types.VARCHAR.
     */
    public EmptyResultSet(String[] columnLabels, int[] types, String[] typeNames) {
        this.columnLabels = columnLabels;
        this.types = types;
        this.typeNames = typeNames;
        // This length check runs only when the JVM has assertions enabled. Without them, arrays of
        // unequal length are accepted here. The mismatch then shows up later as an
        // ArrayIndexOutOfBoundsException from a metadata accessor, when an index exists in types
        // but not in one of the other arrays.
        assert ArrayUtils.size(columnLabels) == ArrayUtils.size(types) &&
            ArrayUtils.size(types) == ArrayUtils.size(typeNames);
    }

    /**
     * Shared failure for every operation that would need a current row, cursor position or
     * statement property. The message is the same for all callers, so the exception text does not
     * say which method was invoked. The return statements after each call are never reached, but
     * the compiler requires them because it cannot tell that this method always throws.
     */
    private void throwEmptyResultSet() throws SQLException {
        throw new SQLException("Empty ResultSet");
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Returns null for any requested interface rather than throwing, so a caller probing for a
        // vendor type must check the result for null.
        return null;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Reports no wrapped type for any interface, which matches unwrap returning null.
        return false;
    }

    @Override
    public boolean next() throws SQLException {
        // Returns false on every call, so a standard while (rs.next()) loop runs zero times and
        // never reaches the throwing getters below.
        return false;
    }

    /**
     * There is nothing to release, since the only state is the three arrays. Calling close more
     * than once is harmless.
     */
    @Override
    public void close() throws SQLException {

    }

    @Override
    public boolean wasNull() throws SQLException {
        // Throws because no column has been read. A caller that checks it after a getter never
        // gets this far, since the getter itself throws first.
        throwEmptyResultSet();
        return false;
    }

    @Override
    public String getString(int columnIndex) throws SQLException {
        // The index-based getters from here on all throw before returning. The column index is
        // never checked against the metadata, so a valid index and an out-of-range one fail the
        // same way with the same message.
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

    /**
     * The label-based getters mirror the index-based ones. The label is not looked up in
     * columnLabels, so even a label the metadata knows fails exactly like an unknown one.
     */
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
     * Throws rather than returning null. Code that inspects warnings after processing a result set
     * must therefore catch a SQLException here, even though clearWarnings below succeeds.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    /**
     * A no-op that does not go through throwEmptyResultSet, so it can be called at any time
     * without failing.
     */
    @Override
    public void clearWarnings() throws SQLException {

    }

    @Override
    public String getCursorName() throws SQLException {
        // No named cursor exists, so this fails like the row getters.
        throwEmptyResultSet();
        return null;
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // A new anonymous metadata object is created on each call. It reads the outer arrays
        // directly rather than copying them, so it reflects their contents at the moment each of
        // its methods runs.
        return new ResultSetMetaData() {
            @Override
            public <T> T unwrap(Class<T> iface) throws SQLException {
                // The inner unwrap fails through the outer helper, which differs from the outer
                // unwrap returning null. Code that unwraps both the result set and its metadata
                // must handle both outcomes.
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
                // The count comes from the types array alone. The labels and typeNames arrays must
                // be at least this long for every counted column to be readable.
                return ArrayUtils.size(types);
            }

            // The flags from here through getColumnDisplaySize ignore the column argument. They
            // answer for any index without throwing, including 0 or one past getColumnCount.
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

            @Override
            public int isNullable(int column) throws SQLException {
                // Every column is reported as not accepting nulls, whatever its type code.
                return ResultSetMetaData.columnNoNulls;
            }

            @Override
            public boolean isSigned(int column) throws SQLException {
                return false;
            }

            @Override
            public int getColumnDisplaySize(int column) throws SQLException {
                // A fixed width of 255 for every column, not derived from types or typeNames.
                return 255;
            }

            @Override
            public String getColumnLabel(int column) throws SQLException {
                // Returns null for every column. The labels given to the constructor are served by
                // getColumnName instead, so code that builds headers from getColumnLabel receives
                // null.
                return null;
            }

            @Override
            public String getColumnName(int column) throws SQLException {
                // Converts the one-based JDBC index to a zero-based array slot, so column 1 reads
                // columnLabels[0]. An index of 0, or one above the array length, throws
                // ArrayIndexOutOfBoundsException rather than SQLException.
                return columnLabels[column - 1];
            }

            @Override
            public String getSchemaName(int column) throws SQLException {
                // Schema, table and catalog names are null for every column, since the constructor
                // supplies none of them.
                return null;
            }

            @Override
            public int getPrecision(int column) throws SQLException {
                // Precision and scale are 0 for every column, whatever its type code.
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
                // Uses the same one-based lookup as getColumnName, but into types. With types
                // {Types.INTEGER, Types.VARCHAR}, getColumnType(2) reads types[1] and returns
                // Types.VARCHAR.
                return types[column - 1];
            }

            @Override
            public String getColumnTypeName(int column) throws SQLException {
                // Reads typeNames at the same slot, so its entries must line up with types for a
                // column's name and code to agree.
                return typeNames[column - 1];
            }

            @Override
            public boolean isReadOnly(int column) throws SQLException {
                // Columns are reported as neither read-only nor writable; all three access flags
                // are false for every index.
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
                // No Java class name is given. Callers that map columns to classes must fall back
                // on getColumnType.
                return null;
            }
        };
    }

    @Override
    public Object getObject(int columnIndex) throws SQLException {
        // The untyped getObject fails like the typed getters, unlike the Class-taking overloads at
        // the end of the class.
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Object getObject(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public int findColumn(String columnLabel) throws SQLException {
        // Throws instead of searching columnLabels, so a label cannot be resolved to an index
        // through this method. The positions are available only by scanning getColumnName on the
        // metadata.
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

    @Override
    public boolean isBeforeFirst() throws SQLException {
        // Position queries throw, so a caller cannot use isBeforeFirst or isAfterLast to detect
        // emptiness. Relying on next returning false is the only way that does not fail.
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
     * Scrolling calls fail whatever the argument: absolute(1) and relative(0) throw just as
     * beforeFirst and previous do.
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

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Fetch tuning is refused in both directions: the setters and getters for direction and
        // size all throw. Code that sets a fetch size on every result set it receives will get an
        // exception here.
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
     * Every update method, by index or by label and in every overload, throws before reading its
     * arguments. Null values make no difference, and nothing is read from any InputStream or
     * Reader passed in.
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

    @Override
    public Statement getStatement() throws SQLException {
        // No owning Statement is held, so this fails rather than returning one.
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        // The type-map variants of getObject fail the same way, and the map is never read.
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Ref getRef(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Blob getBlob(int columnIndex) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Clob getClob(int columnIndex) throws SQLException {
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
    public Blob getBlob(String columnLabel) throws SQLException {
        throwEmptyResultSet();
        return null;
    }

    @Override
    public Clob getClob(String columnLabel) throws SQLException {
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
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throwEmptyResultSet();
    }

    @Override
    public void updateClob(String columnLabel, Clob x) throws SQLException {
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

    @Override
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return null;
    }

    @Override
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return null;
    }
}
