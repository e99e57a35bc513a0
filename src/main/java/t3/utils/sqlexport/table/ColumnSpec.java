/*
 * Lets Row key its cells by column without depending on how a column is built; the flags mark
 * primary and foreign keys.
 */
package t3.utils.sqlexport.table;

import t3.veltavio.tosql.SqlType;

/**
 * A column of a SQL table as rows and previews see it: its name, type and key role.
 */
public interface ColumnSpec {

    String getName();

    SqlType getType();

    /** Part of the table's primary key. */
    boolean isKey();

    /** Refers to the key of the parent table. */
    boolean isForeignKey();
}
