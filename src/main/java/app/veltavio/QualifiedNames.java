/*
 * Joins a database name and a collection name into one dotted path, leaving out any part that is
 * missing.
 */
package app.veltavio;

import java.util.StringJoiner;

/**
 * Dotted names of database objects.
 */
final class QualifiedNames {

    private QualifiedNames() {
    }

    /** "db.collection", leaving out the parts that are null or blank. */
    static String getFullPath(String databaseName, String collectionName) {
        // For example, ("shop", "orders") gives "shop.orders", ("shop", null) gives "shop", (" ",
        // "orders") gives "orders" and two missing parts give "".
        StringJoiner path = new StringJoiner(".");
        if (databaseName != null && !databaseName.isBlank()) {
            path.add(databaseName);
        }
        if (collectionName != null && !collectionName.isBlank()) {
            path.add(collectionName);
        }
        return path.toString();
    }
}
