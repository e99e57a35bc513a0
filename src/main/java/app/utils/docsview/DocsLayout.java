/*
 * Three plain layout constants, carrying no fields or behaviour of their own.
 */
package app.utils.docsview;

/**
 * How a documents view panel arranges itself: DEFAULT is the full panel of a collection tab with
 * its view toolbar; COMPACT leaves the toolbar out for embedded result views; SQL_QUERY shows the
 * results of a SQL tab's query.
 */
public enum DocsLayout {
    DEFAULT,
    COMPACT,
    SQL_QUERY
}
