/*
 * Runs after a collection drop: the dropped collections are removed from the toolbar and passed to
 * refreshNodes even on error. The full requested list is refreshed only when the drop succeeded,
 * and otherwise the error is shown.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.ConnectionTab;

class RefreshViewsTask extends AsyncTask {
    final List<CollectionNode> droppedCollections;
    final List<CollectionNode> collections;
    final AppConnections owner;


    RefreshViewsTask(AppConnections owner, List<CollectionNode> droppedCollections, List<CollectionNode> collections) {
        this.owner = owner;
        this.droppedCollections = droppedCollections;
        this.collections = collections;
    }

    @Override
    public void run() {
        owner.appWindow.getToolbar().removeCollections(droppedCollections);

        owner.refreshNodes(droppedCollections);

        if (hasError()) {
            owner.appWindow.showCollectionError(getError());
        } else {
            collections.forEach(ConnectionTab::refreshNode);
        }
    }
}
