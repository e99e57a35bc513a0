/*
 * Creates an index on a collection, optionally dropping an existing index of a given name first,
 * then confirms by listing the indexes that the expected new name is present. The caller passes a
 * one-element boolean array as droppedFlag, and execute sets its first element when a drop
 * happens. CreateIndexUiTask reads the same array, so it can learn that the old index is gone even
 * if the create later fails.
 */
package t3.eldanex.mongodb.app;

import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;

import org.bson.Document;

import app.utils.connman.Connection;
import t3.utils.mongo.tasks.DbTask;

class CreateIndexTask extends DbTask {
    final Connection connection;
    final String databaseName;
    final String collectionName;
    final boolean dropExisting;
    final String indexName;
    /**
     * Shared one-element out-parameter: only element 0 is written, and only ever set to true, so
     * the caller must pass an array of at least one element and owns its initial value.
     */
    final boolean[] droppedFlag;
    final Document keys;
    final IndexOptions options;
    final String newIndexName;
    final AppConnections owner;


    CreateIndexTask(AppConnections owner, Connection connection, String databaseName, String collectionName, boolean dropExisting, String indexName, boolean[] droppedFlag, Document keys, IndexOptions options, String newIndexName) {
        this.owner = owner;
        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.dropExisting = dropExisting;
        this.indexName = indexName;
        this.droppedFlag = droppedFlag;
        this.keys = keys;
        this.options = options;
        this.newIndexName = newIndexName;
    }

    @Override
    public void execute() {
        final MongoCollection<Document> collection = connection.getDatabase(databaseName).getCollection(collectionName);
        if (dropExisting) {
            ListIndexesIterable<Document> iter = collection.listIndexes();
            // The listing is scanned by name first, so dropIndex is only called when an index with
            // that name exists.
            for (Document index_ : iter) {
                if (indexName.equals(index_.getString("name"))) {
                    collection.dropIndex(indexName);
                    // Set right after the drop, so it stays true even if createIndex below throws.
                    droppedFlag[0] = true;
                }
            }
        }
        // newIndexName must equal the name the server ends up with, either the one set in options
        // or the driver's generated default (keys {a: 1, b: -1} with no name give "a_1_b_-1");
        // otherwise the check below throws.
        collection.createIndex(keys, options);

        // The create call can succeed without creating the index when an index with the same key set
        // already exists under another name, so check that the new index is now present.
        boolean newIndexFound = false;
        ListIndexesIterable<Document> iter = collection.listIndexes();
        for (Document index_ : iter) {
            if (newIndexName.equals(index_.getString("name"))) {
                newIndexFound = true;
                break;
            }
        }
        if (!newIndexFound)
            throw new IllegalArgumentException("The build returned no error, but the new index was not created.\nProbably, another index with the exact same key set already exists.");
    }
}
