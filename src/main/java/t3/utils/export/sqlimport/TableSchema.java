/*
 * Builds the FieldRow list behind the column table from a veltavio TableSchema, with one row per
 * column in schema order. fromSchema starts from the schema alone, while withFields reapplies a
 * saved list of FieldMapping entries, matching them to columns by name. The constructor keeps the
 * given list as is, and getFields returns that same list, so changes to it are seen by every
 * holder.
 */
package t3.utils.export.sqlimport;

import java.util.ArrayList;
import java.util.List;

import t3.utils.export.units.FieldMapping;
import t3.utils.export.units.RowConverter;
import t3.veltavio.column.ColumnDefinition;

/**
 * The rows of the SQL import's column table, built from the table's schema (every column taken in,
 * named as the column, with the default type) or merged with the columns saved with the task.
 */
class TableSchema {

    private final List<FieldRow> fields;

    TableSchema(List<FieldRow> fields) {
        this.fields = fields;
    }

    List<FieldRow> getFields() {
        return fields;
    }

    static TableSchema fromSchema(t3.veltavio.column.TableSchema schema) {
        List<FieldRow> rows = new ArrayList<>();
        for (Object column : schema.getColumns()) {
            ColumnDefinition definition = (ColumnDefinition) column;
            // The field name starts equal to the column name, the type comes from
            // RowConverter.defaultType of the column's value type, and every row starts included.
            rows.add(new FieldRow(definition.getName(), definition.getTypeName(), definition.getName(),
                    RowConverter.defaultType(definition.toValueType()), true));
        }
        return new TableSchema(rows);
    }

    /**
     * The schema's columns; a column saved with the task keeps its saved name and type and is taken
     * in, the others are left out.
     */
    static TableSchema withFields(t3.veltavio.column.TableSchema schema, List saved) {
        List<FieldRow> rows = new ArrayList<>();
        for (Object column : schema.getColumns()) {
            ColumnDefinition definition = (ColumnDefinition) column;
            FieldMapping match = null;
            // This is a linear search per column, so the first saved mapping whose column equals
            // the name wins. The match is case-sensitive, and saved entries for columns no longer
            // in the schema produce no row.
            for (Object field : saved) {
                if (((FieldMapping) field).getColumn().equals(definition.getName())) {
                    match = (FieldMapping) field;
                    break;
                }
            }
            // For example, say saved holds only "id" renamed to "_id". Column "id" then becomes an
            // included row named "_id" with the saved type, while column "name" becomes an
            // excluded row named "name" with the default type.
            rows.add(match != null
                    ? new FieldRow(definition.getName(), definition.getTypeName(), match.getFieldName(), match.getMongoType(), true)
                    : new FieldRow(definition.getName(), definition.getTypeName(), definition.getName(),
                            RowConverter.defaultType(definition.toValueType()), false));
        }
        return new TableSchema(rows);
    }
}
