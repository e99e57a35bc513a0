/*
 * Holds no data or behaviour, only the two choices for highlighting.
 */
package t3.utils.syntax;

/**
 * Syntax a query preview is highlighted with: the mongo shell's JavaScript/JSON, or SQL.
 */
public enum ViewMode
{
	JAVA_JSON,
	SQL
}
