/*
 * Builds a TableSchema from saved FieldMapping entries, one row per entry, in saved order.
 */
package t3.utils.export.sqlimport;

import java.util.ArrayList;
import java.util.List;

import t3.utils.export.units.FieldMapping;

/**
 * Shows the columns saved with a SQL import before the table's schema has been read.
 */
final class ColumnSchemaFactory {

    private ColumnSchemaFactory() {
    }

    static TableSchema fromFields(List saved) {
        List<FieldRow> rows = new ArrayList<>();
        for (Object field : saved) {
            FieldMapping mapping = (FieldMapping) field;
            // Each element must be a FieldMapping; the trailing true is passed for every row.
            rows.add(new FieldRow(mapping.getColumn(), mapping.getSqlType(), mapping.getFieldName(), mapping.getMongoType(), true));
        }
        return new TableSchema(rows);
    }
}
