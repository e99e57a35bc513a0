/*
 * Runs after a database drop: removes the dropped nodes from the toolbar, shows the drop error if
 * there was one, then refreshes settings and invalidates every requested database node. The
 * removal and refresh run whether or not there was an error, so after a partial drop the toolbar
 * still loses the databases that were dropped.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.tree.ContainerNode;

class RefreshDatabasesTask extends AsyncTask {
    final List<ContainerNode> droppedDatabases;
    final List<ContainerNode> databases;
    final AppConnections owner;


    RefreshDatabasesTask(AppConnections owner, List<ContainerNode> droppedDatabases, List<ContainerNode> databases) {
        this.owner = owner;
        this.droppedDatabases = droppedDatabases;
        this.databases = databases;
    }

    @Override
    public void run() {
        owner.appWindow.getToolbar().removeDatabases(droppedDatabases);

        if (hasError()) {
            owner.appWindow.getToolbar().showDatabaseError(getError());
        }

        databases.forEach(database -> {
            owner.appWindow.getSettingsStore().refreshSettings(database.getConnection(), database.getName());
            database.invalidate();
        });
    }
}
