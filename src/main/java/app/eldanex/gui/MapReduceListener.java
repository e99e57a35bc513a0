/*
 * Builds a map-reduce script for the collection selected in the tree and opens it in a query tab
 * through the owner's window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.tree.CollectionTarget;
import t3.utils.swt.SwtUtils;

/**
 * Collection > Open Map-Reduce: opens IntelliShell with a map-reduce call on the collection selected
 * in the tree (map, reduce and inline output to fill in).
 */
class MapReduceListener extends SelectionAdapter {

    final MainMenu owner;

    MapReduceListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.openQueryTab(script(selectedCollection()));
    }

    static String script(String collection) {
        // Double quotes in the name are escaped so the name stays one JavaScript string. E.g.
        // orders yields db.getCollection("orders").mapReduce( with a map function emitting (_id,
        // 1), a reduce function summing the values, and inline output.
        return "db.getCollection(\"" + collection.replace("\"", "\\\"") + "\").mapReduce(\n"
                + "    function() {\n        emit(this._id, 1);\n    },\n"
                + "    function(key, values) {\n        return Array.sum(values);\n    },\n"
                + "    { out: { inline: 1 } }\n);\n";
    }

    private String selectedCollection() {
        Tree tree = owner.appWindow.getTreePanel().getTree();
        if (!SwtUtils.isDisposed(tree)) {
            // The first CollectionTarget in the selection wins; other node kinds are skipped.
            for (TreeItem item : tree.getSelection()) {
                if (item.getData() instanceof CollectionTarget collection) {
                    return collection.getName();
                }
            }
        }
        // With no collection selected, or a disposed tree, the script names a placeholder
        // collection for the user to edit.
        return "collection";
    }
}
