/*
 * Drops each listed collection on the server, evicts its cache entry and records each success in
 * the caller-supplied droppedCollections list. For each collection the database node, that node's
 * project and the project's connection are resolved in turn, and the first one missing throws and
 * stops the loop. Collections earlier in the list then stay dropped and recorded while later ones
 * are untouched, which RefreshViewsTask relies on when it updates the views from the dropped list.
 */
package t3.eldanex.mongodb.app;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.List;

import org.bson.Document;

import t3.store.cache.access.CacheException;
import t3.store.cache.access.CacheManager;
import t3.store.cache.db.entries.CacheKey;
import app.utils.connman.Connection;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;

class DropCollectionsTask extends DbTask {
    final List<CollectionNode> collections;
    final List<CollectionNode> droppedCollections;
    final AppConnections owner;


    DropCollectionsTask(AppConnections owner, List<CollectionNode> collections, List<CollectionNode> droppedCollections) {
        this.owner = owner;
        this.collections = collections;
        this.droppedCollections = droppedCollections;
    }

    @Override
    public void execute() {
        for (CollectionNode collection : collections) {
            ContainerNode database = collection.getDatabase();
            if (database == null) {
                throw new IllegalStateException("Couldn't determine database for '" + collection.getName() + "'");
            }
            ProjectNode pn = database.getProject();
            if (pn == null) {
                throw new IllegalStateException("No connection found for '" + collection.getName() + "'");
            }
            Connection connection = pn.getConnection();
            if (connection == null) {
                throw new IllegalStateException("No connection available for '" + collection.getName() + "'");
            }
            MongoDatabase db = connection.getDatabase(database.getName());
            MongoCollection<Document> coll = db.getCollection(collection.getName());
            coll.drop();
            // Eviction follows the server drop, and a CacheException is rethrown unchecked, so a
            // collection dropped on the server but not evicted is not added to droppedCollections.
            try {
                // The cache key takes the database node's own connection, not the project
                // connection used for the drop above.
                CacheKey cacheKey = new CacheKey(database.getConnection(), database.getName());
                new CacheManager(cacheKey).evict(collection.getName());
            } catch (CacheException e) {
                throw new RuntimeException(e);
            }
            droppedCollections.add(collection);
        }
    }
}
