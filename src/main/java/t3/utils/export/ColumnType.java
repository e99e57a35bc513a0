/*
 * Lists the BSON types a CSV column's values can be imported as.
 */
package t3.utils.export;

/**
 * The BSON type the values of a CSV column are imported as.
 */
public enum ColumnType {
    STRING,
    INT32,
    INT64,
    DOUBLE,
    DECIMAL128,
    BOOLEAN,
    DATE,
    OBJECT_ID,
    NULL
}
