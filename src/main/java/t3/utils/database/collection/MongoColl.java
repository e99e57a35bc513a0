/*
 * Wraps one MongoDB collection read: set it up with limit, setBatchSize and setConnection, then
 * pull documents with hasNext and next. The first hasNext opens a find cursor with the filter,
 * limit and batch size as they are at that moment, so later changes reach only count. finish ends
 * the read for good, while close only drops the cursor, so the next hasNext starts again from the
 * first document.
 */
package t3.utils.database.collection;

import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.conversions.Bson;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.CountOptions;

import app.utils.connman.Connection;

/**
 * A collection read as a stream of documents: which database and collection, an optional filter
 * and limit, and the cursor opened on first read over the connection it is bound to.
 */
public class MongoColl {

    private final String databaseName;
    private final String collectionName;
    private final Bson filter;
    private int limit;
    private int batchSize;
    private Connection connection;
    private MongoCursor<Document> cursor;
    private boolean finished;

    public MongoColl(String databaseName, String collectionName, Bson filter) {
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        // A null filter becomes an empty document, which matches every document.
        this.filter = filter == null ? new Document() : filter;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /** Reads at most this many documents; 0 for all. Returns this for chaining. */
    public MongoColl limit(int limit) {
        // Negative values are clamped to 0, which means no limit.
        this.limit = Math.max(0, limit);
        return this;
    }

    public int getLimit() {
        return limit;
    }

    /** Fails when the connection is missing or closed. */
    public void checkConnection(Connection connection) {
        if (connection == null || !connection.isConnected()) {
            throw new IllegalStateException("Not connected to read " + databaseName + "." + collectionName);
        }
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    private com.mongodb.client.MongoCollection<Document> collection() {
        // The connection is checked on every use, so a connection lost between calls throws
        // IllegalStateException.
        checkConnection(connection);
        return connection.getDatabase(databaseName).getCollection(collectionName);
    }

    /** The number of documents the read would give, waiting at most timeoutMillis. */
    public long count(long timeoutMillis) {
        // maxTime bounds the count on the server, and the limit caps the result: limit 100 with
        // 5000 matches gives 100.
        CountOptions options = new CountOptions().maxTime(timeoutMillis, TimeUnit.MILLISECONDS);
        if (limit > 0) {
            options.limit(limit);
        }
        return collection().countDocuments(filter, options);
    }

    public boolean hasNext() {
        // After finish the read never restarts, even though close has cleared the cursor.
        if (finished) {
            return false;
        }
        if (cursor == null) {
            FindIterable<Document> find = collection().find(filter);
            if (limit > 0) {
                find.limit(limit);
            }
            // A batch size of 0 or less leaves the driver's default.
            if (batchSize > 0) {
                find.batchSize(batchSize);
            }
            cursor = find.iterator();
        }
        return cursor.hasNext();
    }

    public Object next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        // hasNext has just opened the cursor if needed, so cursor is not null here.
        return cursor.next();
    }

    /** No more documents are read. */
    public void finish() {
        finished = true;
        close();
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
