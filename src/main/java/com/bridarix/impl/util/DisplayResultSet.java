package com.bridarix.impl.util;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints a result set as a table: a header of column labels, then one line per row, each column padded to its
 * widest value. The rows are read when it is built.
 */
public class DisplayResultSet {
    private final String[] labels;
    private final int[] widths;
    private final List<String[]> rows = new ArrayList<String[]>();

    /**
     * @param resultSet the rows to show; read to its end (or maxRows), not closed
     * @param maxRows the most rows read, 0 for all
     */
    public DisplayResultSet(ResultSet resultSet, int maxRows) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int count = metaData.getColumnCount();
        labels = new String[count];
        widths = new int[count];
        for (int i = 0; i < count; i++) {
            labels[i] = metaData.getColumnLabel(i + 1);
            // Widths start at the label length, so no column is narrower than its header.
            widths[i] = labels[i].length();
        }
        // maxRows is checked before next(), so no row past the limit is fetched.
        while ((maxRows == 0 || rows.size() < maxRows) && resultSet.next()) {
            String[] row = new String[count];
            for (int i = 0; i < count; i++) {
                // String.valueOf turns a SQL NULL into the text "null" and avoids calling length()
                // on null.
                row[i] = String.valueOf(resultSet.getString(i + 1));
                widths[i] = Math.max(widths[i], row[i].length());
            }
            rows.add(row);
        }
    }

    public void displayHeader(PrintStream out) {
        print(out, labels);
        String[] rules = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            rules[i] = "-".repeat(widths[i]);
        }
        print(out, rules);
    }

    public void display(PrintStream out) {
        for (String[] row : rows) {
            print(out, row);
        }
    }

    private void print(PrintStream out, String[] columns) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            // The width is at least 1 because a zero width would make the format string invalid,
            // e.g. for an empty label with no rows.
            line.append(i == 0 ? "" : "  ").append(String.format("%-" + Math.max(1, widths[i]) + "s", columns[i]));
        }
        // Padding after the last column is stripped, so lines have no trailing spaces.
        out.println(line.toString().stripTrailing());
    }
}
