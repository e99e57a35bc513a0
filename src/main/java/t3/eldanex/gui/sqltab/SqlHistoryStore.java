/*
 * Eagerly created singleton store built with the name "sql" and the SQL tab's type id; the private
 * constructor makes getInstance the only way to reach it.
 */
package t3.eldanex.gui.sqltab;

import t3.eldanex.gui.query.QueryStore;

/**
 * The history of SQL queries run in SQL tabs, shared by all of them ("sql-history.settings").
 */
public final class SqlHistoryStore extends QueryStore {

    private static final SqlHistoryStore INSTANCE = new SqlHistoryStore();

    private SqlHistoryStore() {
        super("sql", SqlTabType.typeId());
    }

    public static SqlHistoryStore getInstance() {
        return INSTANCE;
    }
}
