/*
 * Holds the single constant id shared by the SQL tab, the saved-query type and the history store.
 */
package t3.eldanex.gui.sqltab;

/** The kind of saved resource a SQL query tab stores, as named in bookmarks and saved queries. */
public final class SqlTabType {

    private static final String TYPE_ID = "sql-query";

    private SqlTabType() {
    }

    /** The type id of SQL queries. */
    public static String typeId() {
        return TYPE_ID;
    }
}
