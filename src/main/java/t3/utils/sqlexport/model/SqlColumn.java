/*
 * An unchangeable column description that implements ColumnSpec, so the same object serves as the
 * table's column and as the key of a row's cells. SqlTable.addColumn makes a renamed copy instead
 * of changing a column, and SqlComposer treats a null source path on the key column as a request
 * for a generated key.
 */
package t3.utils.sqlexport.model;

import t3.utils.sqlexport.table.ColumnSpec;
import t3.veltavio.tosql.SqlType;

/**
 * A column of a table a migration creates: name, type, key role and the document path its values
 * come from (null for the generated key, parent key and position columns).
 */
public final class SqlColumn implements ColumnSpec {

    private final String name;
    private final SqlType type;
    private final boolean key;
    private final boolean foreignKey;
    private final String sourcePath;

    public SqlColumn(String name, SqlType type, boolean key, boolean foreignKey, String sourcePath) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.foreignKey = foreignKey;
        this.sourcePath = sourcePath;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SqlType getType() {
        return type;
    }

    @Override
    public boolean isKey() {
        return key;
    }

    @Override
    public boolean isForeignKey() {
        return foreignKey;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    @Override
    public String toString() {
        return name;
    }
}
