/*
 * Builds SQL statements for one dialect from SqlTable and Row objects. forFormat fixes the dialect
 * and a name-length limit once, and every statement method then sends table and column names
 * through quote, so shortening and quoting are the same everywhere. createTable maps column types
 * through typeName, and insert collects the values in the same order as its placeholders.
 * dropTable and revertTable leave the dialect's DROP syntax to the format.
 */
package t3.utils.sqlexport;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import app.veltavio.SqlStatement;
import t3.utils.sqlexport.model.SqlColumn;
import t3.utils.sqlexport.model.SqlTable;
import t3.utils.sqlexport.mongomappings.DropBehavior;
import t3.utils.sqlexport.mongomappings.MappingOptions;
import t3.utils.sqlexport.table.ColumnSpec;
import t3.utils.sqlexport.table.Row;
import t3.veltavio.SqlFormat;
import t3.veltavio.tosql.SqlType;
import t3.veltavio.tosql.SqlTypeDefinition;
import t3.veltavio.tosql.SqlValue;

/**
 * Writes the statements of a migration in one SQL dialect: CREATE TABLE with keys, INSERT with the
 * values as parameters, and DROP TABLE. With the metadata of a live database, names longer than it
 * allows are shortened.
 */
public final class SqlFormatter {

    private final SqlFormat format;
    /**
     * The longest name allowed, where 0 means no shortening.
     */
    private final int maxNameLength;

    private SqlFormatter(SqlFormat format, int maxNameLength) {
        this.format = format;
        this.maxNameLength = maxNameLength;
    }

    /** @param meta the target database's metadata, or null when writing a script */
    public static SqlFormatter forFormat(SqlFormat format, DatabaseMetaData meta) {
        // JDBC reports 0 for an unknown or unlimited length, and positive turns that into
        // Integer.MAX_VALUE so min picks the real limit; for example, a table limit of 64 and a
        // column limit of 0 give 64. If both are unknown, the result stays MAX_VALUE and is turned
        // back into 0, as is the result of a failed metadata call.
        int max = 0;
        if (meta != null) {
            try {
                max = Math.min(positive(meta.getMaxTableNameLength()), positive(meta.getMaxColumnNameLength()));
            } catch (SQLException e) {
                max = 0;
            }
        }
        // A null format falls back to MySQL.
        return new SqlFormatter(format == null ? SqlFormat.MYSQL : format, max == Integer.MAX_VALUE ? 0 : max);
    }

    private static int positive(int length) {
        return length > 0 ? length : Integer.MAX_VALUE;
    }

    public SqlFormat getFormat() {
        return format;
    }

    /** The name quoted for the dialect (shortened to what the database allows). */
    public String quote(String name) {
        // Names are only truncated: with a limit of 30, a 40-character name keeps its first 30
        // characters, and with no limit the name is quoted as given.
        String shortened = maxNameLength > 0 && name.length() > maxNameLength ? name.substring(0, maxNameLength) : name;
        return format.quote(shortened);
    }

    public SqlTypeDefinition typeName(SqlType type, MappingOptions options) {
        // Null mapping options give the type definition no type options.
        return type.definition(format, options == null ? null : options.getTypeOptions());
    }

    /** CREATE TABLE with the columns, the primary key and the foreign key to the parent table. */
    public SqlStatement createTable(SqlTable table, MappingOptions options) {
        StringJoiner parts = new StringJoiner(",\n  ", "CREATE TABLE " + quote(table.getName()) + " (\n  ", "\n)");
        for (SqlColumn column : table.getColumns()) {
            SqlType type = column.getType();
            // Both the primary key column and the foreign key column are switched, so the types on
            // the two sides of the link stay equal.
            if ((column.isKey() || column.isForeignKey()) && type == SqlType.TEXT) {
                // long text can't be a key in most dialects
                type = SqlType.STRING;
            }
            parts.add(quote(column.getName()) + " " + typeName(type, options) + (column.isKey() ? " NOT NULL" : ""));
        }
        if (table.getKeyColumn() != null) {
            parts.add("PRIMARY KEY (" + quote(table.getKeyColumn().getName()) + ")");
        }
        SqlTable parent = table.getParent();
        // The FOREIGN KEY clause needs all three: a parent, a foreign key column here and a key
        // column in the parent. A null or blank constraint name leaves the constraint unnamed.
        if (parent != null && table.getForeignKeyColumn() != null && parent.getKeyColumn() != null) {
            String constraint = table.getForeignKeyName();
            parts.add((constraint == null || constraint.isBlank() ? "" : "CONSTRAINT " + quote(constraint) + " ")
                    + "FOREIGN KEY (" + quote(table.getForeignKeyColumn().getName()) + ") REFERENCES "
                    + quote(parent.getName()) + " (" + quote(parent.getKeyColumn().getName()) + ")");
        }
        return new SqlStatement(parts.toString(), format);
    }

    /** INSERT of the row's cells; the values are parameters. */
    public SqlStatement insert(SqlTable table, Row row) {
        StringJoiner columns = new StringJoiner(", ");
        StringJoiner marks = new StringJoiner(", ");
        List<SqlValue> values = new ArrayList<>();
        // Columns, placeholders and values are added in one pass over the row's cells, so the n-th
        // ? always binds the n-th value; the column order is whatever the row's cell map yields.
        for (var entry : row.getCells().entrySet()) {
            ColumnSpec column = entry.getKey();
            columns.add(quote(column.getName()));
            marks.add("?");
            values.add(entry.getValue().getSqlValue());
        }
        return new SqlStatement("INSERT INTO " + quote(table.getName()) + " (" + columns + ") VALUES (" + marks + ")",
                values, format);
    }

    /**
     * The DROP TABLE run before CREATE for the behavior; null for NO_DROP. In a script the dialects
     * that have it use IF EXISTS, so the script also runs where the table is missing.
     */
    public SqlStatement dropTable(SqlTable table, DropBehavior behavior, boolean ifExists) {
        // A null behavior counts as NO_DROP, so callers must handle a null statement.
        if (behavior == null || behavior == DropBehavior.NO_DROP) {
            return null;
        }
        boolean cascade = behavior == DropBehavior.DROP_CASCADE;
        String quoted = quote(table.getName());
        // IF EXISTS is put in front of the quoted name before the format builds the statement;
        // other dialects get the plain DROP even when ifExists is set.
        if (ifExists && (format == SqlFormat.MYSQL || format == SqlFormat.POSTGRESQL || format == SqlFormat.MICROSOFT_SQL_SERVER)) {
            quoted = "IF EXISTS " + quoted;
        }
        return new SqlStatement(format.dropTable(quoted, cascade), format);
    }

    /** The DROP TABLE that removes a table the export created. */
    public SqlStatement revertTable(SqlTable table) {
        // Always a plain DROP, without cascade or IF EXISTS, whatever drop behavior the mapping
        // has.
        return new SqlStatement(format.dropTable(quote(table.getName()), false), format);
    }
}
