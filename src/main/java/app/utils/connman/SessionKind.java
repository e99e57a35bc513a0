/*
 * The purposes for which a SQL connection is opened.
 */
package app.utils.connman;

/**
 * What a SQL connection is opened for; the last connection used is remembered per kind.
 */
public enum SessionKind {
    SQL_IMPORT,
    SQL_MIGRATION
}
