/*
 * Reads a description of every column from a reply stream once, when it is built, and then answers
 * each metadata question from those arrays. The number of columns comes from the result set's
 * column names, and the constructor reads the entries for all of them in a fixed order. Every
 * getter turns its 1-based column number into an array index through index, which throws when the
 * number is out of range. The yes-or-no questions test one bit of that column's attribute value
 * through is.
 */
package com.bridarix.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * Column descriptions of a result set, read from the reply to message 26. The labels are the result set's own
 * column names; per column the reply holds the name, catalog, schema, table, type, type name, class name,
 * display size, precision, scale and the Rsmd attribute bits of ClientProtocol.
 */
public class RemResultSetMetaData implements ResultSetMetaData {
    private final String[] labels;
    private final String[] names;
    private final String[] catalogs;
    private final String[] schemas;
    private final String[] tables;
    private final int[] types;
    private final String[] typeNames;
    private final String[] classNames;
    private final int[] displaySizes;
    private final int[] precisions;
    private final int[] scales;
    private final int[] attributes;

    RemResultSetMetaData(final RemResultSet resultSet, final EncodedDataStream dataStream) throws SQLException {
        labels = resultSet.columnNames;
        // The server must send one entry for each name the result set holds, because nothing else
        // in the reply gives the number of entries.
        final int count = labels.length;
        names = new String[count];
        catalogs = new String[count];
        schemas = new String[count];
        tables = new String[count];
        types = new int[count];
        typeNames = new String[count];
        classNames = new String[count];
        displaySizes = new int[count];
        precisions = new int[count];
        scales = new int[count];
        attributes = new int[count];
        // The fields must be read in the same order the server writes them; a mismatch shifts
        // every field that follows and then every later column.
        for (int n = 0; n < count; n++) {
            names[n] = dataStream.getString();
            catalogs[n] = dataStream.getString();
            schemas[n] = dataStream.getString();
            tables[n] = dataStream.getString();
            types[n] = dataStream.getInt();
            typeNames[n] = dataStream.getString();
            classNames[n] = dataStream.getString();
            displaySizes[n] = dataStream.getInt();
            precisions[n] = dataStream.getInt();
            scales[n] = dataStream.getInt();
            attributes[n] = dataStream.getInt();
        }
    }

    /**
     * Converts a 1-based column to an array index: with 3 columns, 3 gives 2, while 0 or 4 throws
     * with the message ending "Valid range 1-3".
     */
    private int index(final int column) throws SQLException {
        if (column < 1 || column > labels.length) {
            throw new SQLException(MessageFormat.format(
                    "ResultSet column index of {0}, out of bounds.  Valid range 1-{1}", column, labels.length));
        }
        return column - 1;
    }

    /**
     * True when any bit of the mask is set in the column's attributes: for a value of 5, mask 4
     * gives true and mask 2 gives false.
     */
    private boolean is(final int column, final int attribute) throws SQLException {
        return (attributes[index(column)] & attribute) != 0;
    }

    @Override
    public String getCatalogName(final int column) throws SQLException {
        return catalogs[index(column)];
    }

    @Override
    public String getColumnClassName(final int column) throws SQLException {
        return classNames[index(column)];
    }

    @Override
    public int getColumnCount() throws SQLException {
        return labels.length;
    }

    @Override
    public int getColumnDisplaySize(final int column) throws SQLException {
        return displaySizes[index(column)];
    }

    @Override
    public String getColumnLabel(final int column) throws SQLException {
        return labels[index(column)];
    }

    @Override
    public String getColumnName(final int column) throws SQLException {
        return names[index(column)];
    }

    @Override
    public int getColumnType(final int column) throws SQLException {
        return types[index(column)];
    }

    @Override
    public String getColumnTypeName(final int column) throws SQLException {
        return typeNames[index(column)];
    }

    @Override
    public int getPrecision(final int column) throws SQLException {
        return precisions[index(column)];
    }

    @Override
    public int getScale(final int column) throws SQLException {
        return scales[index(column)];
    }

    @Override
    public String getSchemaName(final int column) throws SQLException {
        return schemas[index(column)];
    }

    @Override
    public String getTableName(final int column) throws SQLException {
        return tables[index(column)];
    }

    @Override
    public boolean isAutoIncrement(final int column) throws SQLException {
        return is(column, ClientProtocol.RsmdAutoIncrement);
    }

    @Override
    public boolean isCaseSensitive(final int column) throws SQLException {
        return is(column, ClientProtocol.RsmdCaseSensitive);
    }

    @Override
    public boolean isCurrency(final int column) throws SQLException {
        return is(column, ClientProtocol.RsmdCurrency);
    }

    @Override
    public boolean isDefinitelyWritable(final int column) throws SQLException {
        return is(column, ClientProtocol.RsmdDefinitelyWritable);
    }

    @Override
    public int isNullable(final int column) throws SQLException {
        // Only two answers are possible; columnNullableUnknown is never returned, because a
        // missing bit is read as no nulls.
        return is(column, ClientProtocol.RsmdNullable) ? columnNullable : columnNoNulls;
    }

    @Override
    public boolean isReadOnly(final int column) throws SQLException {
        return is(column, ClientProtocol.RsmdReadOnly);
    }

    @Override
    public boolean isSearchable(final int column) throws SQLException {
        return is(column, ClientProtocol.RsmdSearchable);
    }

    @Override
    public boolean isSigned(final int column) throws SQLException {
        return is(column, ClientProtocol.RsmdSigned);
    }

    @Override
    public boolean isWritable(final int column) throws SQLException {
        return is(column, ClientProtocol.RsmdWritable);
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
}
