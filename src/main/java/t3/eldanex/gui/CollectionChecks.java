/*
 * Static checks on tree collections before a copy. A lookup failure is logged at debug level and
 * reported as a missing collection rather than thrown.
 */
package t3.eldanex.gui;

import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoDatabase;

import t3.utils.tree.CollectionTarget;

/**
 * Checks on collections in the tree made before copying them.
 */
final class CollectionChecks {

    private CollectionChecks() {
    }

    /**
     * Whether the collection still exists on its server. A failed lookup counts as missing.
     */
    static boolean collectionExists(CollectionTarget collection) {
        try {
            MongoDatabase database = collection.getConnection().getDatabase(collection.getDatabaseName());
            // Scans the database's collection names for an exact, case-sensitive match. An empty
            // database gives false.
            for (String name : database.listCollectionNames()) {
                if (name.equals(collection.getName())) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            Logger.debug(e, "Could not look up collection {}", collection.getName());
            return false;
        }
    }
}
