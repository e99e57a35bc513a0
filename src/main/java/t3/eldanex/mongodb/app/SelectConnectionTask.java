/*
 * Runs after a connection attempt: on success the toolbar selects the given connection node under
 * the given name, and on failure the toolbar shows the error instead.
 */
package t3.eldanex.mongodb.app;

import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.tree.ProjectNode;

class SelectConnectionTask extends AsyncTask {
    final ProjectNode connectionNode;
    final String connectionName;
    final AppConnections owner;


    SelectConnectionTask(AppConnections owner, ProjectNode connectionNode, String connectionName) {
        this.owner = owner;
        this.connectionNode = connectionNode;
        this.connectionName = connectionName;
    }

    @Override
    public void run() {
        if (!hasError()) {
            owner.appWindow.getToolbar().selectConnection(connectionNode, connectionName);
        } else {
            owner.appWindow.getToolbar().showConnectionError(getError());
        }
    }
}
