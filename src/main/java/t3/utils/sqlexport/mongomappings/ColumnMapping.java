/*
 * A mapping node for a single document field, holding its SQL type and the SqlColumn made for it;
 * its table is its parent mapping's table. describe shows the type by its dialect name when the
 * node has an owner, and otherwise by the type's own description.
 */
package t3.utils.sqlexport.mongomappings;

import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlTable;
import t3.veltavio.tosql.SqlType;

/**
 * A document field that becomes a column: its name and SQL type. A list or document value in the
 * field is written as JSON text.
 */
public class ColumnMapping extends SqlSource {

    private SqlType type;
    /**
     * Transient, so it is left out of serialization and must be set again through setColumn.
     */
    private transient SqlColumn column;

    public ColumnMapping(String fieldName, String name, SqlType type) {
        super(fieldName, name);
        this.type = type;
    }

    public SqlType getType() {
        return type;
    }

    public void setType(SqlType type) {
        this.type = type;
    }

    /** The column made by the last rebuild of the mapping; null when the field is excluded. */
    public SqlColumn getColumn() {
        return column;
    }

    void setColumn(SqlColumn column) {
        this.column = column;
    }

    @Override
    public SqlTable getTable() {
        return parent == null ? null : parent.getTable();
    }

    @Override
    public boolean isNested() {
        return false;
    }

    @Override
    public String describe() {
        SqlColumn made = column;
        // Without an owner there are no mapping options or dialect, so the plain description is
        // used.
        String typeName = owner == null ? type.getDescription()
                : getTypeMapper().getFormatter().typeName(type, owner.getOptions()).getName();
        return typeName + (made != null && made.isKey() ? " (primary key)" : "");
    }
}
