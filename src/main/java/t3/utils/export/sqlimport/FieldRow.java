/*
 * Holds one row of the SQL import's column table. The source column and SQL type are fixed at
 * construction, while the field name, the target type and the included flag change as the user
 * edits the row.
 */
package t3.utils.export.sqlimport;

import app.utils.document.FieldType;

/**
 * A row of the SQL import's column table: a column of the source table, the field name and type
 * it is imported as, and whether it is imported.
 */
class FieldRow implements EditorFactory {

    final String column;
    final String sqlType;
    String fieldName;
    /**
     * MongoTypeEditingSupport.setValue assigns this field directly, then refreshes the row and
     * marks the tab dirty. It may be null, and MongoTypeLabelProvider then shows an empty cell.
     */
    FieldType mongoType;
    private boolean included;

    FieldRow(String column, String sqlType, String fieldName, FieldType mongoType, boolean included) {
        this.column = column;
        this.sqlType = sqlType;
        this.fieldName = fieldName;
        this.mongoType = mongoType;
        this.included = included;
    }

    @Override
    public boolean isIncluded() {
        return included;
    }

    void setIncluded(boolean included) {
        this.included = included;
    }

    /** Every column can be left out or taken in. */
    @Override
    public boolean isSelectable() {
        return true;
    }
}
