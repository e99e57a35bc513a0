/*
 * Wraps a ResultSet as a look-ahead cursor: hasNext advances the set at most once and caches the
 * answer. nextRow reads the current row into a Row of CellValues keyed by column name and clears
 * that cache. SQL errors become IllegalStateException, so callers need not handle checked
 * exceptions.
 */
package t3.veltavio.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.pmw.tinylog.Logger;

import t3.veltavio.column.CellValue;
import t3.veltavio.column.ColumnDefinition;
import t3.veltavio.column.Row;

/**
 * The rows of a SQL query, read one ahead: each as a {@link Row} of the given columns. Closing it
 * closes the result set and its statement.
 */
public class ResultCursor implements AutoCloseable {

    private final ResultSet resultSet;
    private final List<ColumnDefinition> columns;
    private final List<String> names = new ArrayList<>();
    /**
     * Null means the set has not been advanced since the last row was taken; otherwise it holds
     * the result of that advance, so repeated hasNext calls don't skip rows.
     */
    private Boolean hasNext;

    public ResultCursor(ResultSet resultSet, List<ColumnDefinition> columns) {
        this.resultSet = resultSet;
        this.columns = new ArrayList<>(columns);
        this.columns.forEach(column -> names.add(column.getName()));
    }

    public boolean hasNext() {
        if (hasNext == null) {
            try {
                hasNext = resultSet.next();
            } catch (SQLException e) {
                throw new IllegalStateException("Reading the next row failed: " + e.getMessage(), e);
            }
        }
        return hasNext;
    }

    public Row nextRow() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        // Cleared before reading, so the next hasNext moves on even if this read fails.
        hasNext = null;
        Row row = new Row(names);
        try {
            for (ColumnDefinition column : columns) {
                Object value = resultSet.getObject(column.getName());
                // wasNull refers to the last getObject, so it is checked right after each read.
                row.setValue(column.getName(), new CellValue(column, value, resultSet.wasNull()));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Reading a row failed: " + e.getMessage(), e);
        }
        return row;
    }

    @Override
    public void close() {
        try {
            // The statement is fetched before the result set is closed, since a closed ResultSet
            // may no longer report it.
            Statement statement = resultSet.getStatement();
            resultSet.close();
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException e) {
            Logger.warn(e, "Closing a SQL result failed");
        }
    }
}
