package t3.eldanex.mongodb.app;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;

import app.utils.connman.Connection;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.TableEditorPage;

/**
 * Renames a view by recreating its stored definition under the new name, then dropping it.
 */
class RenameViewTask extends DbTask {
    final Connection connection;
    final ContainerNode database;
    final TableEditorPage view;
    final String newName;

    RenameViewTask(Connection connection, ContainerNode database, TableEditorPage view, String newName) {
        this.connection = connection;
        this.database = database;
        this.view = view;
        this.newName = newName;
    }

    @Override
    public void execute() {
        MongoDatabase db = connection.getDatabase(this.database.getName());
        MongoCollection<Document> viewToDrop = db.getCollection(this.view.getName());
        Document viewDefinition = this.view.getViewDefinition().toCommandDocument();
        // Only the create target changes; the rest of the stored definition is sent as is.
        viewDefinition.put("create", this.newName);
        Document response = db.runCommand(viewDefinition);
        // An error response is thrown with its JSON as the message.
        if (AppConnections.isError(response))
            throw new IllegalStateException(response.toJson());
        // The old view is dropped only once the new one exists, so a failed create keeps it.
        viewToDrop.drop();
    }
}
