/*
 * Updates the tree once an index build has finished, reading the droppedFlag array that
 * CreateIndexTask fills in. It first removes the old index node from the toolbar if the build
 * dropped it. Then, on success, it adds a node for the new index, refreshes the viewer and asks
 * the connection to reload the collection, repainting again when that reload reports back. The
 * success function receives the new name, and a failure goes to the error consumer instead.
 */
package t3.eldanex.mongodb.app;

import com.mongodb.client.model.IndexOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import app.utils.connman.Connection;
import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.IndexNode;
import t3.utils.tree.IndexSpec;
import t3.utils.model.NodeTreeViewer;
import t3.utils.swt.SwtUtils;

class CreateIndexUiTask extends AsyncTask {
    final Connection connection;
    final String databaseName;
    final String collectionName;
    final boolean[] droppedFlag;
    final String indexName;
    final String newIndexName;
    final IndexOptions options;
    final Function onSuccess;
    final Consumer onError;
    final AppConnections owner;


    CreateIndexUiTask(AppConnections owner, Connection connection, String databaseName, String collectionName, boolean[] droppedFlag, String indexName, String newIndexName, IndexOptions options, Function onSuccess, Consumer onError) {
        this.owner = owner;
        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.droppedFlag = droppedFlag;
        this.indexName = indexName;
        this.newIndexName = newIndexName;
        this.options = options;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    @Override
    public void run() {

        CollectionTarget ct = owner.findTarget(connection, databaseName, collectionName);
        // Checked before the error branch: the old index may have been dropped even though
        // creating the new one failed, and the tree must reflect the drop in both cases.
        if (droppedFlag[0] && ct != null) {
            final List<IndexNode> removedNodes = new ArrayList<>();
            IndexNode idx = ct.findIndex(indexName);
            if (null != idx) {
                removedNodes.add(idx);
                owner.appWindow.getToolbar().removeIndexes(removedNodes);
            }
        }

        if (!hasError()) {
            // No node is added when the collection target is gone, takes no indexes, or already
            // lists the new name, so a repeated run adds no duplicate; onSuccess is still called
            // in every success case.
            if (ct != null && (ct.supportsIndexes()) && (!ct.hasIndex(newIndexName))) {
                new IndexNode(
                        new IndexSpec(newIndexName, options.isHidden()), ct.getIndexParent());
                owner.appWindow.getTreePanel().getTreeViewer().refresh(ct, true);
                owner.appWindow.getTreePanel().getTreeViewer().update(ct, null);
                // The reload reports back asynchronously, so the repaint is posted through
                // SwtUtils.runAsync with the viewer; the callback ignores its error argument and
                // repaints either way.
                connection.refreshCollectionAsync(databaseName, collectionName, Connection.sessionKey(databaseName, collectionName), (e) -> {
                    NodeTreeViewer nv = owner.appWindow.getTreePanel().getTreeViewer();
                    SwtUtils.runAsync(nv, () -> {
                        nv.refresh(ct, true);
                        nv.update(ct, null);
                    });
                });
            }
            onSuccess.apply(newIndexName);
        } else {
            onError.accept(getError());
        }
    }
}
