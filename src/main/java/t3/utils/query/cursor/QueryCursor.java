package t3.utils.query.cursor;

import java.util.concurrent.TimeUnit;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCursor;

import app.utils.connman.Connection;

/**
 * A find query on one collection, configured step by step (hint, sort, limit, time limit) and read
 * document by document as BSON. The query runs on the first {@link #hasNext()}.
 */
public class QueryCursor {

    private static final DocumentCodec CODEC = new DocumentCodec();

    private final Connection connection;
    private final String database;
    private final String collection;
    private BsonValue hint;
    private Document sort;
    private int limit;
    private long maxTimeMillis;
    /**
     * Null until the first hasNext or next; once set it is reused, so hint, sort, limit or maxTime
     * called afterwards no longer change the query.
     */
    private MongoCursor<BsonDocument> cursor;

    private QueryCursor(Connection connection, String database, String collection) {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
    }

    public static QueryCursor create(Connection connection, String database, String collection) {
        return new QueryCursor(connection, database, collection);
    }

    /** Asks the server to use the index with this key pattern (or name, when a string). */
    public QueryCursor hint(BsonValue hint) {
        this.hint = hint;
        return this;
    }

    public QueryCursor sort(Document sort) {
        this.sort = sort;
        return this;
    }

    public QueryCursor limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** The server stops the query after this many milliseconds. */
    public QueryCursor maxTime(long millis) {
        this.maxTimeMillis = millis;
        return this;
    }

    private MongoCursor<BsonDocument> cursor() {
        if (cursor == null) {
            FindIterable<BsonDocument> find = connection.getDatabase(database)
                    .getCollection(collection, BsonDocument.class).find();
            // A document hint is passed as a key pattern and a string as an index name; a hint of
            // any other BSON type is dropped.
            if (hint instanceof BsonDocument keys) {
                find = find.hint(keys);
            } else if (hint != null && hint.isString()) {
                find = find.hintString(hint.asString().getValue());
            }
            if (sort != null) {
                find = find.sort(sort);
            }
            // Zero, the default, or a negative value leaves the driver's limit unset, so all
            // matching documents come back.
            if (limit > 0) {
                find = find.limit(limit);
            }
            // Likewise, zero or less sets no server time limit.
            if (maxTimeMillis > 0) {
                find = find.maxTime(maxTimeMillis, TimeUnit.MILLISECONDS);
            }
            cursor = find.iterator();
        }
        return cursor;
    }

    public boolean hasNext() {
        return cursor().hasNext();
    }

    public BsonValue next() {
        return cursor().next();
    }

    /**
     * Does nothing when no read has opened a cursor yet.
     */
    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }

    /** The document a BSON document value stands for; an empty document for other values. */
    public static Document toDocument(BsonValue value) {
        if (value instanceof BsonDocument doc) {
            // Reads the document's BSON with the shared codec, so values come back as the driver's
            // default Java types, e.g. embedded documents as Document.
            return CODEC.decode(doc.asBsonReader(), DecoderContext.builder().build());
        }
        return new Document();
    }
}
