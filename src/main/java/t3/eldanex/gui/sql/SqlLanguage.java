/*
 * Static-only holder that forwards the SQL type id from SqlQueryType, which in turn takes it from
 * SqlTabType.
 */
package t3.eldanex.gui.sql;

/**
 * The query language of SQL saved queries; its type id tells SQL entries apart from MongoDB
 * queries and scripts.
 */
public final class SqlLanguage {

    private SqlLanguage() {
    }

    /** The type id of SQL queries. */
    public static String getSqlType() {
        return SqlQueryType.typeId();
    }
}
