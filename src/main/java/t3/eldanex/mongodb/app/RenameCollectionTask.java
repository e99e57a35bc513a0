/*
 * Applies a finished collection rename to client state: on success it renames the cache entry,
 * then the toolbar item and finally the target itself, and on error it shows the error instead.
 * Settings for the database are refreshed in either case.
 */
package t3.eldanex.mongodb.app;

import app.utils.connman.Connection;
import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;

class RenameCollectionTask extends AsyncTask {
    final CollectionTarget collection;
    final String newName;
    final Connection connection;
    final ContainerNode database;
    final AppConnections owner;


    RenameCollectionTask(AppConnections owner, CollectionTarget collection, String newName, Connection connection, ContainerNode database) {
        this.owner = owner;
        this.collection = collection;
        this.newName = newName;
        this.connection = connection;
        this.database = database;
    }

    @Override
    public void run() {
        if (!hasError()) {
            owner.appWindow.getCacheStore().renameCollectionEntry(connection, database, collection, newName);
            owner.appWindow.getToolbar().renameItem(collection, newName);
            // Set last, so both calls above still see the target under its old name.
            collection.setName(newName);
        } else {
            owner.appWindow.showCollectionError(getError());
        }

        owner.appWindow.getSettingsStore().refreshSettings(connection, database.getName());
    }
}
