/*
 * Identifies one database's cache by connection id and database name and maps it to a file under
 * DatabaseCache.folder. It works as a value object, with equality and hashing over both fields and
 * toString used in CacheException messages.
 */
package t3.store.cache.db.entries;

import java.nio.file.Path;
import java.util.Objects;

import app.utils.connman.Connection;

/**
 * Names the cache of one database of one connection; its file is
 * &lt;cache folder&gt;/&lt;connection id&gt;/&lt;database&gt;.cache.
 */
public final class CacheKey {

    private final String connectionId;
    private final String databaseName;

    public CacheKey(Connection connection, String databaseName) {
        // A missing connection or connection id falls back to "none", so all such caches share
        // that one folder.
        this.connectionId = connection == null || connection.getId() == null ? "none" : connection.getId().toString();
        this.databaseName = Objects.requireNonNull(databaseName);
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * The cache file of this database.
     */
    public Path getFile() {
        // The name is URL-encoded, so connection X with database "my db" gives
        // <folder>/X/my+db.cache, and a name such as "a/b" becomes a%2Fb.cache instead of a
        // subfolder.
        return DatabaseCache.folder().resolve(connectionId).resolve(DatabaseCache.fileName(databaseName));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheKey other && connectionId.equals(other.connectionId) && databaseName.equals(other.databaseName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connectionId, databaseName);
    }

    @Override
    public String toString() {
        return connectionId + "/" + databaseName;
    }
}
