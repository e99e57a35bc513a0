/*
 * Finds the navigator tree node for a connection, database and collection, replaces its
 * search-index list and refreshes that node. Each lookup step returns quietly when something is
 * missing: no list, no connection, no panel or a disposed tree, no container, no collection.
 */
package app.searchindex;

import java.util.List;
import java.util.function.Consumer;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.TreePanel;
import app.search.index.model.SearchIndexInfo;
import app.utils.connman.Connection;
import t3.utils.swt.SwtUtils;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;

/** Applies index-list results to the collection node of the navigator tree. */
final class IndexViewUpdater {
    private IndexViewUpdater() {
    }

    static void setIndexes(
            Connection connection,
            String database,
            String collection,
            List<SearchIndexInfo> searchIndexInfos) {
        // A null list means nothing is applied, but an empty list still clears the node.
        if (searchIndexInfos == null)
            return;

        applyToView(connection, database, collection, c -> c.setIndexes(searchIndexInfos));
    }

    private static void applyToView(Connection connection, String database,
            String collection, Consumer<SearchIndexCollection> applier) {
        if (connection == null)
            return;

        TreePanel panel = AppWindow.getInstance().getTreePanel();
        if (panel == null || SwtUtils.isDisposed(panel.getTree()))
            return;

        ContainerNode container = panel.findContainer(connection, database);
        // A missing container short-circuits to a null target, so one check covers both lookups.
        CollectionTarget target = container == null ? null : container.findCollection(collection);
        if (target == null)
            return;

        SearchIndexCollection searchIndexCollection = target.getSearchIndexes();
        applier.accept(searchIndexCollection);
        // Refreshing only this node, with labels updated, shows the new indexes without rebuilding
        // the whole tree.
        panel.getViewer().refresh(searchIndexCollection, true);
    }
}
