/*
 * Forwards the type id from SqlTabType, so the saved-query type and the SQL tab's type always
 * compare equal.
 */
package t3.eldanex.gui.sql;

import t3.eldanex.gui.sqltab.SqlTabType;

/**
 * The resource type of saved SQL queries, identified by its type id in the query store and shared
 * resources (the same id the SQL tab uses).
 */
public final class SqlQueryType {

    private SqlQueryType() {
    }

    public static String typeId() {
        return SqlTabType.typeId();
    }
}
