/*
 * Wraps one row index into shared ColumnData, reading the source name and type from its lists and
 * holding a field name the user can change.
 */
package t3.utils.export.importer;

/**
 * One column of an import's column mapping: the source column it reads, the field name it is
 * written as (renamed by the user), and whether the name may be edited.
 */
class ConfigRow {

    final ColumnData data;
    final int row;
    private String fieldName;

    ConfigRow(ColumnData data, int row) {
        this.data = data;
        this.row = row;
        // The field name starts equal to the source name, so an unedited row imports under its
        // source name.
        this.fieldName = getSourceField();
    }

    /** The name of the source column. */
    String getSourceField() {
        return String.valueOf(data.names.get(row));
    }

    String getFieldName() {
        return fieldName;
    }

    void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The type of the column as read from the source. */
    Object getType() {
        return data.types.get(row);
    }

    /** Columns marked in the data's flags are imported and may be renamed. */
    boolean isNameEditable() {
        // Missing flags, an index past the end of the array, or a null flag all give false; for
        // example, with two flags, row 3 is never editable.
        return data.flags != null && row < data.flags.length && Boolean.TRUE.equals(data.flags[row]);
    }
}
