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
     * Uses the driver's default bucket name. The driver makes a bucket's collections only at its first upload, so
     * their indexes are made here: the new bucket then exists on the server.
     */
    @Override
    public void execute() {
        com.mongodb.client.MongoDatabase db = connection.getDatabase(database.getName());
        String bucket = GridFSBuckets.create(db).getBucketName();
        db.getCollection(bucket + ".files").createIndex(new org.bson.Document("filename", 1).append("uploadDate", 1));
        db.getCollection(bucket + ".chunks").createIndex(new org.bson.Document("files_id", 1).append("n", 1),
                new com.mongodb.client.model.IndexOptions().unique(true));
    }
}
