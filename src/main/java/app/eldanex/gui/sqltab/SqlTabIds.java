/*
 * Gives static access to the key for stored SQL queries, which is SqlTabType's type id.
 */
package app.eldanex.gui.sqltab;

import t3.eldanex.gui.sqltab.SqlTabType;

/**
 * Keys under which the SQL tab stores its saved queries.
 */
public final class SqlTabIds {

    private SqlTabIds() {
    }

    /** The key (type id) of saved SQL queries. */
    public static String sqlTabKey() {
        return SqlTabType.typeId();
    }
}
