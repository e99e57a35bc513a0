/*
 * Plain enum with no fields or behaviour; it defines only the names and their order.
 */
package sharing;

/**
 * What a saved resource runs as, which decides the targets it accepts: a find query or an
 * aggregation needs a collection, a SQL query a database or collection, a script any node.
 */
public enum QueryKind {
    QUERY,
    AGGREGATION,
    SQL_QUERY,
    SCRIPT
}
