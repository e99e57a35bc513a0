/*
 * Lists the target dialects, each with a display name, identifier quote characters and two DROP
 * TABLE cascade flags. quote and dropTable build SQL text from those fields. select picks the
 * dialect's type from a SqlTypeProvider, and forProduct maps a driver's product name or a JDBC URL
 * back to a constant.
 */
package t3.veltavio;

import java.util.Locale;

import t3.veltavio.tosql.SqlTypeDefinition;

/**
 * The SQL dialects a migration writes: how identifiers are quoted, which column types are used and
 * how DROP TABLE treats the tables that refer to the dropped one.
 */
public enum SqlFormat {

    MYSQL("MySQL / MariaDB", "`", "`", false, false),
    MICROSOFT_SQL_SERVER("Microsoft SQL Server", "[", "]", false, false),
    ORACLE("Oracle", "\"", "\"", false, true),
    POSTGRESQL("PostgreSQL", "\"", "\"", false, true),
    /**
     * DB2 cascades implicitly, so dropTable never adds a clause for it; Oracle and PostgreSQL are
     * the only dialects that take an explicit CASCADE.
     */
    DB2("IBM DB2", "\"", "\"", true, false);

    private final String description;
    private final String openQuote;
    private final String closeQuote;
    private final boolean cascadeImplicit;
    private final boolean cascadeExplicit;

    SqlFormat(String description, String openQuote, String closeQuote, boolean cascadeImplicit, boolean cascadeExplicit) {
        this.description = description;
        this.openQuote = openQuote;
        this.closeQuote = closeQuote;
        this.cascadeImplicit = cascadeImplicit;
        this.cascadeExplicit = cascadeExplicit;
    }

    public String getDescription() {
        return description;
    }

    /** DROP TABLE also drops what depends on the table, without saying so. */
    public boolean isCascadeDropTableImplicitlySupported() {
        return cascadeImplicit;
    }

    /** DROP TABLE takes a CASCADE clause. */
    public boolean isCascadeDropTableExplicitlySupported() {
        return cascadeExplicit;
    }

    /** The identifier quoted for this dialect; quotes inside it are doubled. */
    public String quote(String identifier) {
        // Only the closing quote is doubled; for example, the SQL Server quote("a]b") gives
        // [a]]b], and the MySQL quote("x`y") gives `x``y`.
        return openQuote + identifier.replace(closeQuote, closeQuote + closeQuote) + closeQuote;
    }

    /** The DROP TABLE statement for the table name (already quoted), with cascading when asked. */
    public String dropTable(String quotedTable, boolean cascade) {
        String drop = "DROP TABLE " + quotedTable;
        if (cascade && cascadeExplicit) {
            // Asking for cascade on a dialect without the explicit flag yields the plain
            // statement. Oracle gets the CASCADE CONSTRAINTS form, as in DROP TABLE "T" CASCADE
            // CONSTRAINTS.
            return drop + (this == ORACLE ? " CASCADE CONSTRAINTS" : " CASCADE");
        }
        return drop;
    }

    /** The type of this dialect among those of the provider. */
    public SqlTypeDefinition select(SqlTypeProvider provider) {
        // A switch expression over the enum must cover every constant, so a new dialect does not
        // compile until it has a case here.
        return switch (this) {
            case MYSQL -> provider.mySqlType();
            case MICROSOFT_SQL_SERVER -> provider.sqlServerType();
            case ORACLE -> provider.oracleSqlType();
            case POSTGRESQL -> provider.postgreSqlType();
            case DB2 -> provider.db2SqlType();
        };
    }

    /** The dialect of a database as its JDBC driver names the product (or of a JDBC URL); MySQL when unknown. */
    public static SqlFormat forProduct(String productOrUrl) {
        // Locale.ROOT keeps lower-casing independent of the user's locale. Null becomes an empty
        // string and so falls through to MySQL.
        String name = productOrUrl == null ? "" : productOrUrl.toLowerCase(Locale.ROOT);
        if (name.contains("postgres")) {
            return POSTGRESQL;
        }
        if (name.contains("microsoft") || name.contains("sqlserver") || name.contains("sql server")) {
            return MICROSOFT_SQL_SERVER;
        }
        if (name.contains("oracle")) {
            return ORACLE;
        }
        if (name.contains("db2")) {
            return DB2;
        }
        return MYSQL;
    }

    @Override
    public String toString() {
        return description;
    }
}
