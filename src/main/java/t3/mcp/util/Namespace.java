/*
 * Checks a database and collection name pair when the record is built, so a Namespace that exists
 * always carries names that passed these checks. toString gives the dotted "database.collection"
 * form used in messages.
 */
package t3.mcp.util;

/**
 * A database and collection named by an MCP tool call; rejects names MongoDB does not allow.
 */
public record Namespace(String database, String collection) {

    /**
     * Characters a database name may not contain; the null character is checked separately in the
     * loop.
     */
    private static final String BAD_DATABASE_CHARS = "/\\. \"$*<>:|?";

    public Namespace {
        if (database == null || database.isBlank()) {
            throw new IllegalArgumentException("database is required");
        }
        if (collection == null || collection.isBlank()) {
            throw new IllegalArgumentException("collection is required");
        }
        // The message names the first forbidden character found, so "my.db" fails on '.'.
        for (char c : database.toCharArray()) {
            if (BAD_DATABASE_CHARS.indexOf(c) >= 0 || c == 0) {
                throw new IllegalArgumentException("Invalid database name '" + database + "': it must not contain '" + c + "'");
            }
        }
        if (database.length() > 63) {
            throw new IllegalArgumentException("Invalid database name '" + database + "': longer than 63 characters");
        }
        // Collection names are checked only for '$' and the null character, so dots are allowed
        // here.
        if (collection.indexOf('$') >= 0 || collection.indexOf(0) >= 0) {
            throw new IllegalArgumentException("Invalid collection name '" + collection + "': it must not contain '$'");
        }
    }

    @Override
    public String toString() {
        return database + "." + collection;
    }
}
