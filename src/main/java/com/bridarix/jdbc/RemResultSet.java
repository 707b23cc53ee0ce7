/*
 * Reads the rows of a server-side result set one at a time from an encoded message stream, keeping
 * only the current row's column values in memory. The constructor takes the column count, and
 * optionally the column names, from the stream the server returned. From there next() keeps
 * decoding rows, sending a Next request with the result-set handle whenever the stream is
 * exhausted. Typed getters all pass through getValue, which checks the cursor position, records
 * whether the value is NULL for wasNull, and hands conversion to the Value object with the
 * connection's SQL context. The cursor only moves forward and every update or positioning call
 * throws, so callers must call next() before reading columns and close() to release the
 * server-side handle.
 */
package com.bridarix.jdbc;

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
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Map;

/**
 * Implementation of JDBC Result Set
 */
public class RemResultSet implements ResultSet {
    /**
     * Message for every update, insert, delete, refresh and cancel call, since rows here can only
     * be read.
     */
    private static final String CANNOT_UPDATE_MSG = "Result set is read-only";
    /**
     * Message for every call that would move the cursor other than forward through next(), and for
     * setFetchDirection.
     */
    private static final String FORWARD_ONLY_MSG = "Result set is forward-only";
    /**
     * Carries the requests for further rows, metadata and closing, and supplies the SQL context
     * that most getters pass on to Value conversions.
     */
    private final RemConnection connection;
    /**
     * Server-side identifier of this result set; it is encoded into each Next, GetMetaData and
     * CloseResultSet message so the server knows which cursor is meant.
     */
    private int handle;
    /**
     * Column count read first from the data stream; it sizes values and columnNames and is the
     * upper bound of the 1-based index accepted by getValue.
     */
    private int numberColumns;
    private int numberRecords;
    /**
     * Column labels in column order, searched case-insensitively by findColumn; slot n holds the
     * label of column n + 1.
     */
    String[] columnNames;
    /**
     * Decoded values of the current row only; next() overwrites every slot, so a value from an
     * earlier row cannot be read once the cursor has moved.
     */
    private Value[] values;
    /**
     * Set by each getValue call and returned by wasNull, so wasNull reports on whichever column
     * was fetched most recently; false until a column is read.
     */
    private boolean lastValueNull;
    /**
     * Built on the first getMetaData call and reused by every later call.
     */
    private RemResultSetMetaData metaData;
    /**
     * Owning statement, or null for a result set created without one; next() reads its max-rows
     * limit, and close() notifies it and then clears the reference.
     */
    private RemStatement statement;
    /**
     * Stream positioned at the next undecoded row marker; next() replaces it with a fresh server
     * reply whenever it reaches the end of the message.
     */
    private EncodedDataStream pendingRows;
    /**
     * Returned by getWarnings and reset by clearWarnings, which next() calls for each row it
     * reads.
     */
    private SQLWarning warnings;
    private volatile boolean closed = false;
    /**
     * Count of rows read so far, which is also the 1-based number of the current row; 0 means
     * next() has not yet returned true.
     */
    private volatile int currentRow = 0;
    /**
     * Set once next() has returned false, either at the end marker or at the max-rows limit; from
     * then on checkForAccess refuses column reads.
     */
    private volatile boolean afterLast = false;

    /**
     * Construct Result Set
     * @param connection Database connection
     * @param resultSetHandle Result Set Handle
     * @param dataStream Data stream containing results
     * @param statement Creating statement
     * @param readColumnNames If to read column Names from data stream
     * @throws SQLException
     */
    RemResultSet(final RemConnection connection, final int resultSetHandle,
            final EncodedDataStream dataStream, final RemStatement statement,
            final boolean readColumnNames) throws SQLException {
        // The stream must be positioned at the column count; with readColumnNames it then holds
        // one string per column, and in both cases the bytes that follow are the first batch of
        // rows, left in place for next().
        this.connection = connection;
        handle = resultSetHandle;
        numberColumns = dataStream.getInt();
        values = new Value[numberColumns];
        this.statement = statement;
        if (readColumnNames) {
            columnNames = new String[numberColumns];
            for (int n = 0; n < numberColumns; n++) {
                columnNames[n] = dataStream.getString();
            }
        } else {
            // The cast requires the statement to be a RemPreparedStatement; the array is taken by
            // reference, so both objects share the same label array.
            columnNames = ((RemPreparedStatement) statement).columnNames;
        }
        // Left unread past the header so the first next() decodes rows from the same reply without
        // another round trip to the server.
        pendingRows = dataStream;
    }

    /**
     * Like every positioning call below, this throws at once for any argument, without first
     * checking whether the set is closed.
     */
    @Override
    public boolean absolute(final int row) throws SQLException {
        throw new SQLException(FORWARD_ONLY_MSG);
    }

    @Override
    public void afterLast() throws SQLException {
        throw new SQLException(FORWARD_ONLY_MSG);
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw new SQLException(FORWARD_ONLY_MSG);
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    /**
     * Has no closed check; next() also calls it each time it reads a row.
     */
    @Override
    public void clearWarnings() throws SQLException {
        warnings = null;
    }

    /**
     * A second close() returns without doing anything. The close message is sent asynchronously,
     * so no reply is awaited, and the owner is then told to drop this set. Because closed is set
     * only at the end, an exception from sending or from the notification leaves the set open, and
     * close() can be called again.
     */
    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        // The close request carries nothing but the handle.
        final EncodedDataStream dataStream = new EncodedDataStream();
        dataStream.startMessage(ClientProtocol.CloseResultSet);
        dataStream.encodeInt(handle);
        connection.sendAsync(dataStream);

        // A set with no statement is reported to the connection instead, so whichever object
        // created it is told of the close.
        if (statement == null) {
            connection.metaDataResultSetClosed(this);
        } else {
            statement.resultSetClosed(this);
        }
        // After this getStatement returns null, and next() throws through checkIsClosed once the
        // flag below is set.
        statement = null;
        closed = true;
    }

    /**
     * Guards findColumn and next(); column getters get the same check through checkForAccess.
     */
    private void checkIsClosed() throws SQLException {
        if (closed) {
            throw new SQLException("ResultSet is closed");
        }
    }

    /**
     * A column read needs a current row: it fails before the first successful next() and after
     * next() has returned false. For example, on a set with two rows the third next() sets
     * afterLast, so getInt(1) then throws "After end of result set".
     */
    private void checkForAccess() throws SQLException {
        checkIsClosed();
        if (currentRow == 0) {
            throw new SQLException("Before start of result set");
        }
        if (afterLast) {
            throw new SQLException("After end of result set");
        }
    }

    @Override
    public void deleteRow() throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    /**
     * Linear, case-insensitive scan that returns the 1-based position of the first matching label,
     * so with duplicate labels the leftmost column wins. With columns ID and NAME, "name" gives 2.
     * A null label matches nothing, because equalsIgnoreCase(null) is false, and ends in "Column
     * not found: null".
     */
    @Override
    public int findColumn(final String columnLabel) throws SQLException {
        checkIsClosed();
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equalsIgnoreCase(columnLabel)) {
                return i + 1;
            }
        }
        throw new SQLException("Column not found: " + columnLabel);
    }

    @Override
    public boolean first() throws SQLException {
        throw new SQLException(FORWARD_ONLY_MSG);
    }

    @Override
    public Array getArray(final int columnIndex) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Array getArray(final String columnLabel) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    /**
     * The stream comes from the Value of the current row, converted with the connection's SQL
     * context.
     */
    @Override
    public InputStream getAsciiStream(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getAsciiStream(connection.getSqlContext());
    }

    @Override
    public InputStream getAsciiStream(final String columnLabel) throws SQLException {
        return getAsciiStream(findColumn(columnLabel));
    }

    @Override
    public BigDecimal getBigDecimal(final int columnIndex) throws SQLException {
        // A NULL column gives null here, and wasNull then reports true.
        return getValue(columnIndex).getBigDecimal();
    }

    @Override
    public BigDecimal getBigDecimal(final String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    /**
     * setScale without a rounding mode throws ArithmeticException whenever digits would be
     * dropped, so 1.25 at scale 1 fails while 1.5 at scale 3 becomes 1.500. A NULL column returns
     * null without scaling.
     */
    @Override
    public BigDecimal getBigDecimal(final int columnIndex, final int scale) throws SQLException {
        final BigDecimal result = getValue(columnIndex).getBigDecimal();
        return result == null ? null : result.setScale(scale);
    }

    @Override
    public BigDecimal getBigDecimal(final String columnLabel, final int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    @Override
    public InputStream getBinaryStream(final int columnIndex) throws SQLException {
        // Unlike most getters, this conversion is called without the SQL context.
        return getValue(columnIndex).getInputStream();
    }

    @Override
    public InputStream getBinaryStream(final String columnLabel) throws SQLException {
        return getBinaryStream(findColumn(columnLabel));
    }

    @Override
    public Blob getBlob(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getBlob(connection.getSqlContext());
    }

    /**
     * Label getters like this one resolve through getValue(String), which calls findColumn and
     * then the index path, so they behave the same as the index forms.
     */
    @Override
    public Blob getBlob(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getBlob(connection.getSqlContext());
    }

    @Override
    public boolean getBoolean(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getBoolean();
    }

    @Override
    public boolean getBoolean(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getBoolean();
    }

    @Override
    public byte getByte(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getByte();
    }

    @Override
    public byte getByte(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getByte();
    }

    @Override
    public byte[] getBytes(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getBytes(connection.getSqlContext());
    }

    @Override
    public byte[] getBytes(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getBytes(connection.getSqlContext());
    }

    @Override
    public Reader getCharacterStream(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getCharacterStream(connection.getSqlContext());
    }

    @Override
    public Reader getCharacterStream(final String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    @Override
    public Clob getClob(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getClob(connection.getSqlContext());
    }

    @Override
    public Clob getClob(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getClob(connection.getSqlContext());
    }

    /**
     * Always CONCUR_READ_ONLY, matching the update methods, which all throw.
     */
    @Override
    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    @Override
    public String getCursorName() throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Date getDate(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getDate(connection.getSqlContext());
    }

    @Override
    public Date getDate(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getDate(connection.getSqlContext());
    }

    /**
     * The calendar is not consulted; the result is the same as getDate without one.
     */
    @Override
    public Date getDate(final int columnIndex, final Calendar cal) throws SQLException {
        return getDate(columnIndex);
    }

    @Override
    public Date getDate(final String columnLabel, final Calendar cal) throws SQLException {
        return getDate(columnLabel);
    }

    @Override
    public double getDouble(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getDouble();
    }

    @Override
    public double getDouble(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getDouble();
    }

    /**
     * Always FETCH_FORWARD; setFetchDirection throws for every value, FETCH_FORWARD included.
     */
    @Override
    public int getFetchDirection() throws SQLException {
        return FETCH_FORWARD;
    }

    /**
     * Always 0; how many rows arrive per reply depends only on what the server sends back to
     * next().
     */
    @Override
    public int getFetchSize() throws SQLException {
        return 0;
    }

    @Override
    public float getFloat(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getFloat();
    }

    @Override
    public float getFloat(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getFloat();
    }

    /**
     * Always CLOSE_CURSORS_AT_COMMIT.
     */
    @Override
    public int getHoldability() throws SQLException {
        return CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getInt(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getInt();
    }

    @Override
    public int getInt(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getInt();
    }

    @Override
    public long getLong(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getLong();
    }

    @Override
    public long getLong(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getLong();
    }

    /**
     * The first call sends GetMetaData with the handle and waits for the reply; later calls return
     * the cached object with no network traffic. It does not depend on the cursor position.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        if (metaData != null) {
            return metaData;
        }
        final EncodedDataStream dataStream = new EncodedDataStream();
        dataStream.startMessage(ClientProtocol.GetMetaData);
        dataStream.encodeInt(handle);
        // The reply is decoded from the same stream object that carried the request, which the
        // next line hands to the metadata constructor.
        connection.sendAndReceive(dataStream);
        metaData = new RemResultSetMetaData(this, dataStream);
        return metaData;
    }

    @Override
    public Reader getNCharacterStream(final int columnIndex) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Reader getNCharacterStream(final String columnLabel) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public NClob getNClob(final int columnIndex) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public NClob getNClob(final String columnLabel) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public String getNString(final int columnIndex) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public String getNString(final String columnLabel) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    /**
     * Value chooses the Java type returned, using the connection's SQL context.
     */
    @Override
    public Object getObject(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getObject(connection.getSqlContext());
    }

    @Override
    public Object getObject(final String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    @Override
    public Object getObject(final int columnIndex, final Map<String, Class<?>> map) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public Object getObject(final String columnLabel, final Map<String, Class<?>> map) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    /**
     * The receiver is evaluated first, so the cursor check in getValue runs before getMetaData.
     * The type name needed for the Ref can cost a GetMetaData round trip on first use.
     */
    @Override
    public Ref getRef(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getRef(getMetaData().getColumnTypeName(columnIndex));
    }

    @Override
    public Ref getRef(final String columnLabel) throws SQLException {
        return getRef(findColumn(columnLabel));
    }

    /**
     * Equals the number of rows read so far: 0 before the first row, and after three rows and a
     * false next() it stays 3.
     */
    @Override
    public int getRow() throws SQLException {
        return currentRow;
    }

    @Override
    public RowId getRowId(final int columnIndex) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public RowId getRowId(final String columnLabel) throws SQLException {
        return getRowId(findColumn(columnLabel));
    }

    @Override
    public SQLXML getSQLXML(final int columnIndex) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public SQLXML getSQLXML(final String columnLabel) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public short getShort(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getShort();
    }

    @Override
    public short getShort(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getShort();
    }

    /**
     * Null for a set created without a statement, and for any set after close().
     */
    @Override
    public Statement getStatement() throws SQLException {
        return statement;
    }

    @Override
    public String getString(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getString(connection.getSqlContext());
    }

    @Override
    public String getString(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getString(connection.getSqlContext());
    }

    @Override
    public Time getTime(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getTime(connection.getSqlContext());
    }

    @Override
    public Time getTime(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getTime(connection.getSqlContext());
    }

    /**
     * The calendar is ignored; the result equals getTime without one.
     */
    @Override
    public Time getTime(final int columnIndex, final Calendar cal) throws SQLException {
        return getTime(columnIndex);
    }

    @Override
    public Time getTime(final String columnLabel, final Calendar cal) throws SQLException {
        return getTime(columnLabel);
    }

    @Override
    public Timestamp getTimestamp(final int columnIndex) throws SQLException {
        return getValue(columnIndex).getTimestamp(connection.getSqlContext());
    }

    @Override
    public Timestamp getTimestamp(final String columnLabel) throws SQLException {
        return getValue(columnLabel).getTimestamp(connection.getSqlContext());
    }

    /**
     * The calendar is ignored; the result equals getTimestamp without one.
     */
    @Override
    public Timestamp getTimestamp(final int columnIndex, final Calendar cal) throws SQLException {
        return getTimestamp(columnIndex);
    }

    @Override
    public Timestamp getTimestamp(final String columnLabel, final Calendar cal) throws SQLException {
        return getTimestamp(columnLabel);
    }

    /**
     * Always TYPE_FORWARD_ONLY, which previous() checks before doing anything else.
     */
    @Override
    public int getType() throws SQLException {
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public URL getURL(final int columnIndex) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public URL getURL(final String columnLabel) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public InputStream getUnicodeStream(final int columnIndex) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    @Override
    public InputStream getUnicodeStream(final String columnLabel) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    /**
     * Unlike clearWarnings, this fails once the set is closed.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        if (isClosed()) {
            throw new SQLException("ResultSet is closed");
        }
        return warnings;
    }

    @Override
    public void insertRow() throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    /**
     * True only after next() has returned false.
     */
    @Override
    public boolean isAfterLast() throws SQLException {
        return afterLast;
    }

    /**
     * True until a row has been read. For an empty set it stays true even after next() returns
     * false, because currentRow never leaves 0.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        return currentRow == 0;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * True exactly while the cursor is on the first row, since currentRow can only increase.
     */
    @Override
    public boolean isFirst() throws SQLException {
        return currentRow == 1;
    }

    /**
     * SQLFeatureNotSupportedException extends SQLException, so callers that catch SQLException
     * also catch this.
     */
    @Override
    public boolean isLast() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean last() throws SQLException {
        throw new SQLException(FORWARD_ONLY_MSG);
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new SQLException(FORWARD_ONLY_MSG);
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw new SQLException(FORWARD_ONLY_MSG);
    }

    /**
     * Each pass of the loop either decodes one row and returns true, meets the end marker or the
     * row limit and returns false, or fetches the next batch from the server and tries again. A
     * set with no statement has no row limit.
     */
    @Override
    public boolean next() throws SQLException {
        checkIsClosed();
        // A limit of 0 means unlimited. With a limit of 2, the third call finds currentRow at 2
        // and returns false without touching the stream.
        final int maxRows = statement == null ? 0 : statement.getMaxRows();
        for (;;) {
            // The limit is checked before decoding, so rows beyond it are never read, even when
            // the current reply already holds them.
            if (maxRows > 0 && currentRow >= maxRows) {
                afterLast = true;
                return false;
            }
            // Every row begins with an int marker: 0 means no more rows, and any other value means
            // numberColumns encoded values follow.
            if (!pendingRows.isEndOfMessage()) {
                final int result = pendingRows.getInt();
                if (result == 0) {
                    afterLast = true;
                    return false;
                }
                ++numberRecords;
                ++currentRow;
                // The whole row is decoded before returning so that the stream stays aligned on
                // the next row's marker.
                for (int n = 0; n < numberColumns; n++) {
                    values[n] = pendingRows.getValue();
                }
                // Warnings apply to a single row and are dropped each time the cursor moves.
                clearWarnings();
                return true;
            } else {
                // The current reply is used up without an end marker, so a Next request for this
                // handle is sent on a fresh stream. Its reply replaces pendingRows, and the loop
                // then reads that reply's first marker.
                pendingRows = new RemEncodedStream(connection.protocolVersion);
                pendingRows.startMessage(ClientProtocol.Next);
                pendingRows.encodeInt(handle);
                connection.sendAndReceive(pendingRows);
            }
        }
    }

    /**
     * getType always returns TYPE_FORWARD_ONLY, so this call always throws FORWARD_ONLY_MSG.
     */
    @Override
    public boolean previous() throws SQLException {
        // Rows come from the server in one direction only.
        if (getType() == TYPE_FORWARD_ONLY) {
            throw new SQLException(FORWARD_ONLY_MSG);
        }
        for (;;) {
            if (!pendingRows.isEndOfMessage()) {
                final int result = pendingRows.getInt();
                if (result == 0) {
                    return false;
                }
                ++numberRecords;
                --currentRow;
                for (int n = 0; n < numberColumns; n++) {
                    values[n] = pendingRows.getValue();
                }
                return true;
            } else {
                pendingRows = new RemEncodedStream(connection.protocolVersion);
                pendingRows.startMessage(ClientProtocol.Next);
                pendingRows.encodeInt(handle);
                connection.sendAndReceive(pendingRows);
            }
        }
    }

    @Override
    public void refreshRow() throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public boolean relative(final int rows) throws SQLException {
        throw new SQLException(FORWARD_ONLY_MSG);
    }

    /**
     * Always false; rows here cannot be changed, so none is ever reported as deleted, inserted or
     * updated.
     */
    @Override
    public boolean rowDeleted() throws SQLException {
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return false;
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        return false;
    }

    @Override
    public void setFetchDirection(final int direction) throws SQLException {
        throw new SQLException(FORWARD_ONLY_MSG);
    }

    @Override
    public void setFetchSize(final int rows) throws SQLException {
        Utils.notYetImplemented();
    }

    /**
     * Every update method from here down throws CANNOT_UPDATE_MSG before looking at its arguments,
     * so a null value or an unknown label gives the same read-only error.
     */
    @Override
    public void updateArray(final int columnIndex, final Array x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateArray(final String columnLabel, final Array x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateAsciiStream(final int columnIndex, final InputStream x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateAsciiStream(final String columnLabel, final InputStream x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateAsciiStream(final int columnIndex, final InputStream x, final int length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateAsciiStream(final String columnLabel, final InputStream x, final int length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateAsciiStream(final int columnIndex, final InputStream x, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateAsciiStream(final String columnLabel, final InputStream x, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBigDecimal(final int columnIndex, final BigDecimal x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBigDecimal(final String columnLabel, final BigDecimal x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBinaryStream(final int columnIndex, final InputStream x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBinaryStream(final String columnLabel, final InputStream x)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBinaryStream(final int columnIndex, final InputStream x, final int length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBinaryStream(final String columnLabel, final InputStream x, final int length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBinaryStream(final int columnIndex, final InputStream x, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBinaryStream(final String columnLabel, final InputStream x, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBlob(final int columnIndex, final Blob x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBlob(final String columnLabel, final Blob x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBlob(final int columnIndex, final InputStream inputStream) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBlob(final String columnLabel, final InputStream inputStream)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBlob(final int columnIndex, final InputStream inputStream, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBlob(final String columnLabel, final InputStream inputStream, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBoolean(final int columnIndex, final boolean x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBoolean(final String columnLabel, final boolean x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateByte(final int columnIndex, final byte x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateByte(final String columnLabel, final byte x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBytes(final int columnIndex, final byte[] x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateBytes(final String columnLabel, final byte[] x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateCharacterStream(final int columnIndex, final Reader x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateCharacterStream(final String columnLabel, final Reader reader)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateCharacterStream(final int columnIndex, final Reader x, final int length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateCharacterStream(final String columnLabel, final Reader reader, final int length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateCharacterStream(final int columnIndex, final Reader x, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateCharacterStream(final String columnLabel, final Reader reader, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateClob(final int columnIndex, final Clob x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateClob(final String columnLabel, final Clob x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateClob(final int columnIndex, final Reader reader) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateClob(final String columnLabel, final Reader reader) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateClob(final int columnIndex, final Reader reader, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateClob(final String columnLabel, final Reader reader, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateDate(final int columnIndex, final Date x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateDate(final String columnLabel, final Date x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateDouble(final int columnIndex, final double x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateDouble(final String columnLabel, final double x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateFloat(final int columnIndex, final float x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateFloat(final String columnLabel, final float x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateInt(final int columnIndex, final int x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateInt(final String columnLabel, final int x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateLong(final int columnIndex, final long x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateLong(final String columnLabel, final long x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNCharacterStream(final int columnIndex, final Reader x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNCharacterStream(final String columnLabel, final Reader reader)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNCharacterStream(final int columnIndex, final Reader x, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNCharacterStream(final String columnLabel, final Reader reader,
            final long length) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNClob(final int columnIndex, final NClob clob) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNClob(final String columnLabel, final NClob clob) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNClob(final int columnIndex, final Reader reader) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNClob(final String columnLabel, final Reader reader) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNClob(final int columnIndex, final Reader reader, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNClob(final String columnLabel, final Reader reader, final long length)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNString(final int columnIndex, final String string) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNString(final String columnLabel, final String string) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNull(final int columnIndex) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateNull(final String columnLabel) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateObject(final int columnIndex, final Object x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateObject(final String columnLabel, final Object x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateObject(final int columnIndex, final Object x, final int scaleOrLength)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateObject(final String columnLabel, final Object x, final int scaleOrLength)
            throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateRef(final int columnIndex, final Ref x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateRef(final String columnLabel, final Ref x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateRow() throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateRowId(final int columnIndex, final RowId x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateRowId(final String columnLabel, final RowId x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateSQLXML(final int columnIndex, final SQLXML xmlObject) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateSQLXML(final String columnLabel, final SQLXML xmlObject) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateShort(final int columnIndex, final short x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateShort(final String columnLabel, final short x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateString(final int columnIndex, final String x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateString(final String columnLabel, final String x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateTime(final int columnIndex, final Time x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateTime(final String columnLabel, final Time x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateTimestamp(final int columnIndex, final Timestamp x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    @Override
    public void updateTimestamp(final String columnLabel, final Timestamp x) throws SQLException {
        throw new SQLException(CANNOT_UPDATE_MSG);
    }

    /**
     * Reflects the most recent getValue call, whether it was reached by index or by label.
     */
    @Override
    public boolean wasNull() throws SQLException {
        return lastValueNull;
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        Utils.notYetImplemented();
        return false;
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        Utils.notYetImplemented();
        return null;
    }

    /**
     * Get Value at column
     * @param columnIndex Column number
     * @return Value at column
     * @throws SQLException
     */
    Value getValue(final int columnIndex) throws SQLException {
        // The position check comes first, so reading before the first row reports the cursor
        // problem, not the index.
        checkForAccess();
        // JDBC indexes are 1-based, hence the offset below. With three columns, index 0 or 4
        // throws "ResultSet column index of 4, out of bounds.  Valid range 1-3".
        if (columnIndex >= 1 && columnIndex <= numberColumns) {
            final Value value = values[columnIndex - 1];
            // type 0 marks an SQL NULL
            lastValueNull = value == null || value.getType() == Value.Null;
            return value;
        }
        throw new SQLException(MessageFormat.format(
                "ResultSet column index of {0}, out of bounds.  Valid range 1-{1}", columnIndex,
                numberColumns));
    }

    /**
     * Get Value at column
     * @param columnName Column name
     * @return Value at column
     * @throws SQLException
     */
    Value getValue(final String columnName) throws SQLException {
        // The label is turned into an index first, so an unknown label throws before any cursor
        // check.
        return getValue(findColumn(columnName));
    }

    /**
     * Package-visible accessor for the connection passed to the constructor.
     */
    RemConnection getConnection() {
        return connection;
    }

    @Override
    public <T> T getObject(final int columnIndex, final Class<T> type) throws SQLException {
        return null;
    }

    @Override
    public <T> T getObject(final String columnLabel, final Class<T> type) throws SQLException {
        return null;
    }

}
