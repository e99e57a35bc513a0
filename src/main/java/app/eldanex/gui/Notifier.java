/*
 * Duplicates the collection selected in the connection tree. The UI thread resolves the selection,
 * lists existing names and asks for a target name through a validating input dialog. A daemon
 * worker thread then copies the documents and secondary indexes and posts either a tree refresh or
 * an error display back to the UI thread. The class holds only the main window reference.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import app.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.SwtUtils;
import t3.utils.tree.CollectionTarget;

/**
 * Collection actions of the main menu that work on the collection selected in the connection tree
 * and report back to the user: Collection &gt; Duplicate Collection.
 */
final class Notifier {

    private final AppWindow appWindow;

    Notifier(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    /**
     * Asks for a new name, then copies the selected collection's documents and indexes into a new
     * collection of the same database, in the background. The tree is refreshed when it is done.
     */
    void duplicateCollection() {
        CollectionTarget source = selectedCollection();
        // A view gets the same message as an empty selection.
        if (source == null || source.isView()) {
            MessageDialogs.showInfoMessage(AppWindow.getShell(), "Duplicate Collection",
                    "Please select a collection in the connection tree in the left-hand pane.");
            return;
        }
        Connection connection = source.getConnection();
        String database = source.getDatabaseName();
        // Names are read once on the UI thread; both the suggested default and the dialog's
        // duplicate check use this snapshot.
        List<String> existing = connection.getDatabase(database).listCollectionNames().into(new ArrayList<>());

        InputDialog dialog = new InputDialog(AppWindow.getShell(), "Duplicate Collection",
                "Name of the new collection:", freeName(source.getName() + "_copy", existing), value -> {
                    if (value == null || value.isBlank()) {
                        return "Enter a name for the new collection.";
                    }
                    // The check trims the input, the same way the target is trimmed below, so "
                    // orders " is rejected when orders exists.
                    return existing.contains(value.trim()) ? "A collection with this name already exists." : null;
                });
        if (dialog.open() != IDialogConstants.OK_ID) {
            return;
        }
        String target = dialog.getValue().trim();

        // The copy runs off the UI thread, so all widget work after it is sent back through
        // runOnUiAsync.
        Thread worker = new Thread(() -> {
            try {
                copy(connection.getDatabase(database), source.getName(), target);
                SwtUtils.runOnUiAsync(() -> {
                    source.getDatabase().refreshNode();
                    appWindow.getTreePanel().getTreeViewer().refresh();
                });
            } catch (RuntimeException e) {
                Logger.error(e, "Duplicating {}.{} failed", database, source.getName());
                SwtUtils.runOnUiAsync(() -> appWindow.showCollectionError(e));
            }
        }, "Duplicate collection " + source.getName());
        // Daemon, so an unfinished copy does not keep the JVM alive at exit.
        worker.setDaemon(true);
        worker.start();
    }

    private static void copy(MongoDatabase db, String sourceName, String targetName) {
        MongoCollection<Document> from = db.getCollection(sourceName);
        MongoCollection<Document> to = db.getCollection(targetName);
        // Documents are inserted in batches of 1000: 2500 documents give inserts of 1000 and 1000
        // in the loop, and the remaining 500 after it.
        List<Document> batch = new ArrayList<>(1000);
        for (Document document : from.find()) {
            batch.add(document);
            if (batch.size() == 1000) {
                to.insertMany(batch);
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            to.insertMany(batch);
        }
        // The _id_ index is skipped because MongoDB creates it on every collection.
        for (Document index : from.listIndexes()) {
            if ("_id_".equals(index.getString("name"))) {
                continue;
            }
            Document keys = (Document) index.get("key");
            // The options are the index description without key, v and ns, with key appended back;
            // other fields such as name or unique pass to createIndexes as they are.
            Document options = new Document(index);
            options.remove("key");
            options.remove("v");
            options.remove("ns");
            db.runCommand(new Document("createIndexes", targetName)
                    .append("indexes", List.of(options.append("key", keys))));
        }
        // An empty source inserts nothing, so the target is created explicitly when it does not
        // exist yet.
        if (!db.listCollectionNames().into(new ArrayList<>()).contains(targetName)) {
            db.createCollection(targetName);
        }
    }

    private static String freeName(String base, List<String> existing) {
        String name = base;
        // Counts up from 2: with orders_copy and orders_copy2 taken, the suggestion is
        // orders_copy3.
        for (int i = 2; existing.contains(name); i++) {
            name = base + i;
        }
        return name;
    }

    private CollectionTarget selectedCollection() {
        Tree tree = appWindow.getTreePanel().getTree();
        // A disposed tree yields null, which the caller reports the same way as no selection.
        if (SwtUtils.isDisposed(tree)) {
            return null;
        }
        // Returns the first selected item whose data is a CollectionTarget and ignores other
        // selected nodes.
        for (TreeItem item : tree.getSelection()) {
            if (item.getData() instanceof CollectionTarget collection) {
                return collection;
            }
        }
        return null;
    }
}
