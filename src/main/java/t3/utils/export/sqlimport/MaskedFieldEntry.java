/*
 * Turns a FieldRow of the column table into a FieldMapping, copying its source column, SQL type,
 * field name and target type in that order.
 */
package t3.utils.export.sqlimport;

import t3.utils.export.units.FieldMapping;

/**
 * An imported column of the SQL import tab as it is saved in the import unit.
 */
class MaskedFieldEntry extends FieldMapping {

    MaskedFieldEntry(SqlImportTab tab, Object row) {
        super(((FieldRow) row).column, ((FieldRow) row).sqlType, ((FieldRow) row).fieldName, ((FieldRow) row).mongoType);
    }
}
