/*
 * Drops each listed database through its node's connection, removes it from DatabaseCache by name,
 * and appends it to the caller's droppedDatabases list. A node without a connection throws, ending
 * the loop with earlier databases already dropped and recorded.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import t3.store.cache.db.entries.DatabaseCache;
import app.utils.connman.Connection;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.tree.ContainerNode;

class DropDatabasesTask extends DbTask {
    final List<ContainerNode> databases;
    final List<ContainerNode> droppedDatabases;
    final AppConnections owner;


    DropDatabasesTask(AppConnections owner, List<ContainerNode> databases, List<ContainerNode> droppedDatabases) {
        this.owner = owner;
        this.databases = databases;
        this.droppedDatabases = droppedDatabases;
    }

    @Override
    public void execute() {
        for (ContainerNode node : databases) {
            final Connection connection = node.getConnection();
            if (connection == null) {
                throw new IllegalStateException("No connection available for database '" + node.getName() + "'");
            }
            connection.getDatabase(node.getName()).drop();
            // Runs only after the server drop has returned, so a drop that throws leaves the cache
            // entry in place.
            DatabaseCache.remove(node.getName());
            droppedDatabases.add(node);
        }
    }
}
