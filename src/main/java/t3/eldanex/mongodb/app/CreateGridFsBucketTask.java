package t3.eldanex.mongodb.app;

import com.mongodb.client.gridfs.GridFSBuckets;

import app.utils.connman.Connection;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.tree.ContainerNode;

class CreateGridFsBucketTask extends DbTask {
    final Connection connection;
    final ContainerNode database;
    final AppConnections owner;


    CreateGridFsBucketTask(AppConnections owner, Connection connection, ContainerNode database) {
        this.owner = owner;
        this.connection = connection;
        this.database = database;
    }

    /**
     * Uses the driver's default bucket name; the returned bucket handle is discarded.
     */
    @Override
    public void execute() {
        GridFSBuckets.create(connection.getDatabase(database.getName()));
    }
}
