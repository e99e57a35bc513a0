/*
 * Drops each listed index on the server, resolving its collection through the index node's parent,
 * then starts an asynchronous reload of that collection and records the node in droppedIndexes. A
 * missing collection target or connection throws and ends the loop, and indexes handled before
 * that remain dropped and recorded.
 */
package t3.eldanex.mongodb.app;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.List;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.telemetry.Telemetry;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.IndexNode;

class DropIndexesTask extends DbTask {
    final List<IndexNode> indexes;
    final List<IndexNode> droppedIndexes;
    final AppConnections owner;


    DropIndexesTask(AppConnections owner, List<IndexNode> indexes, List<IndexNode> droppedIndexes) {
        this.owner = owner;
        this.indexes = indexes;
        this.droppedIndexes = droppedIndexes;
    }

    @Override
    public void execute() {

        for (IndexNode indexNode : indexes) {
            CollectionTarget ct = indexNode.getParentNode().getCollectionTarget();
            // Logged before the checks below, so the telemetry event is counted even for an index
            // whose collection then fails to resolve.
            Telemetry.INSTANCE.logIndexDrop();
            if (ct == null) {
                throw new IllegalStateException("Couldn't determine collection of this index");
            }
            Connection connection = ct.getConnection();
            if (connection == null) {
                throw new IllegalStateException("Currently not connected");
            }
            final MongoDatabase db = connection.getDatabase(ct.getDatabaseName());
            final MongoCollection<Document> coll = db.getCollection(ct.getName());
            coll.dropIndex(indexNode.getIndexName());

            // The reload takes its names from the index node, while the drop went through the
            // collection target; a reload error is only logged and does not fail this task.
            connection.refreshCollectionAsync(
                    indexNode.getDatabaseName(),
                    indexNode.getCollectionName(),
                    Connection.sessionKey(indexNode.getDatabaseName(), indexNode.getCollectionName()),
                    error -> {
                        if (error != null) {
                            Logger.error(error);
                        }
                    }
            );

            droppedIndexes.add(indexNode);
        }
    }
}
