/*
 * A mutable table definition that a mapping builds column by column. addColumn keeps names unique
 * and records the first key column and the first foreign key column. SqlFormatter reads these to
 * write the PRIMARY KEY and FOREIGN KEY clauses, and SqlComposer reads them to fill keys.
 */
package t3.utils.sqlexport.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table a migration creates: its name, columns, primary key column and, for a child table, the
 * parent table its foreign key refers to and the name of that constraint.
 */
public final class SqlTable {

    private final String name;
    private final List<SqlColumn> columns = new ArrayList<>();
    private final SqlTable parent;
    private final String foreignKeyName;
    /**
     * Set by addColumn, and null until a key column is added.
     */
    private SqlColumn keyColumn;
    private SqlColumn foreignKeyColumn;

    public SqlTable(String name, SqlTable parent, String foreignKeyName) {
        this.name = name;
        this.parent = parent;
        this.foreignKeyName = foreignKeyName;
    }

    public String getName() {
        return name;
    }

    public List<SqlColumn> getColumns() {
        return Collections.unmodifiableList(columns);
    }

    /** Adds the column; a name already used gets a number appended. */
    public SqlColumn addColumn(SqlColumn column) {
        String unique = column.getName();
        int suffix = 2;
        // Uniqueness is case-insensitive because findColumn ignores case: with "Name" present,
        // adding "name" gives "name_2", then "name_3".
        while (findColumn(unique) != null) {
            unique = column.getName() + "_" + suffix++;
        }
        // A renamed column is a new SqlColumn, so callers must keep the returned column, not the
        // one they passed in.
        SqlColumn added = unique.equals(column.getName()) ? column
                : new SqlColumn(unique, column.getType(), column.isKey(), column.isForeignKey(), column.getSourcePath());
        columns.add(added);
        // Only the first key column and the first foreign key column count; later ones are kept
        // but not used as the table's key or link.
        if (added.isKey() && keyColumn == null) {
            keyColumn = added;
        }
        if (added.isForeignKey() && foreignKeyColumn == null) {
            foreignKeyColumn = added;
        }
        return added;
    }

    public SqlColumn findColumn(String columnName) {
        for (SqlColumn column : columns) {
            if (column.getName().equalsIgnoreCase(columnName)) {
                return column;
            }
        }
        return null;
    }

    public SqlColumn getKeyColumn() {
        return keyColumn;
    }

    public SqlColumn getForeignKeyColumn() {
        return foreignKeyColumn;
    }

    /** The table the foreign key refers to; null for a top-level table. */
    public SqlTable getParent() {
        return parent;
    }

    public String getForeignKeyName() {
        return foreignKeyName;
    }

    @Override
    public String toString() {
        return name;
    }
}
