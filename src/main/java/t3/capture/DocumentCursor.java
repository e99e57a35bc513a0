/*
 * Wraps a MongoDB find cursor over the request's query, applies the optional skip and limit, and
 * hands documents out in lists to CaptureTask. stop lets the task end its loop early without
 * closing the cursor. close releases the cursor, and callers use it in try-with-resources.
 */
package t3.capture;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class DocumentCursor implements Closeable {

    private final MongoCursor cursor;
    private volatile boolean stopped = false;

    public DocumentCursor(CaptureRequest request) {
        var connection = request.getConnection();

        var collectionName = request.getCollectionName();
        var databaseName = request.getDatabaseName();
        var query = request.getQuery();
        var optionalSkip = request.getSkip();
        var optionalLimit = request.getLimit();

        MongoDatabase database = connection.getDatabase(databaseName);
        MongoCollection collectionQ = database.getCollection(collectionName);
        FindIterable find = collectionQ.find(query);

        if (optionalSkip.isPresent()) {
            find = find.skip((int) optionalSkip.get());
        }
        if (optionalLimit.isPresent()) {
            find = find.limit((int) optionalLimit.get());
        }

        // The server batch size of 10,000 only controls fetching; the size of each list is chosen
        // by the caller of nextBatch.
        cursor = find.batchSize(10_000).cursor();
    }

    public boolean hasNext() {
        // Returns false once stopped, even if documents remain; this is how a failure ends the
        // capture loop.
        return cursor.hasNext() && !stopped;
    }

    /**
     * Does not check stopped, so callers test hasNext first. The last list may be shorter than
     * batchSize; for example, 2,500 matches are read as 1000, 1000 and 500.
     */
    public List nextBatch(int batchSize) {
        var tempList = new ArrayList();
        while (cursor.hasNext() && tempList.size() < batchSize) {
            Document item;
            item = (Document) cursor.next();
            tempList.add(item);

        }
        return tempList;
    }

    @Override
    public void close() {
        cursor.close();
    }

    public void stop() {
        this.stopped = true;
    }
}
