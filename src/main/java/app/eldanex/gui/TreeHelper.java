/*
 * Runs the tree's database, collection, validator and index commands against the current selection
 * of the window's tree panel. Each command checks the selection and collects names or JSON through
 * modal dialogs on the UI thread. It then either hands the server call to run(), or delegates the
 * whole operation to AppConnections. run() executes the call as a background DbTask and continues
 * with a follow-up or an error dialog. Follow-ups refresh the affected tree node or the active
 * tab, and every name input shares one validator, checkName.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;


import app.utils.connman.Connection;
import t3.eldanex.mongodb.app.AppConnections;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.tasks.background.TaskRunner;
import eldanex.gui.indexoptions.IndexEditorDialog;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.IndexNode;
import t3.utils.tree.ProjectNode;
import t3.utils.tree.TableEditorPage;

/**
 * The database, collection and index commands of the menus, run on what is selected in the server
 * tree: add and drop databases, add, rename, clear and drop collections, add views and GridFS
 * buckets, add, hide and drop indexes, edit validators. The work runs off the UI thread; the tree
 * is updated afterwards.
 */
final class TreeHelper {

    /**
     * The only state: the tree panel and AppConnections are fetched through it on every call, so
     * each command works on the current selection and connections.
     */
    private final AppWindow appWindow;

    TreeHelper(AppWindow appWindow) {
        this.appWindow = appWindow;
    }

    /** True when no tree item is given. */
    static boolean isEmpty(TreeItem[] items) {
        return items == null || items.length == 0;
    }

    private TreePanel tree() {
        return appWindow.getTreePanel();
    }

    private AppConnections connections() {
        return appWindow.getMongoApp();
    }

    private static Shell shell() {
        return AppWindow.getShell();
    }

    /** Expands the node in the tree and shows it. */
    void expand(Object node) {
        tree().getTreeViewer().reveal(node, true);
    }

    // ------------------------------------------------------------------ databases

    /** File/Database &gt; Add Database: a database with its first collection (MongoDB needs one). */
    void addDatabase() {
        // Any selected node will do; its connection node is taken from it.
        ConnectionTab node = tree().getSelectedNode();
        ProjectNode project = node == null ? null : node.getConnectionNode();
        if (project == null || !project.getConnection().isConnected()) {
            MessageDialogs.showInfoMessage(shell(), "Add Database", "Please select a connected connection in the tree.");
            return;
        }
        // JFace disables OK while the validator returns a message, so only names that pass
        // checkName can be confirmed.
        InputDialog dbDialog = new InputDialog(shell(), "Add Database", "Database name:", "", TreeHelper::checkName);
        if (dbDialog.open() != Window.OK) {
            return;
        }
        // The value is trimmed because checkName only rejects blank text, so "  shop " becomes
        // "shop".
        String database = dbDialog.getValue().trim();
        InputDialog collDialog = new InputDialog(shell(), "Add Database",
                "A database is created with its first collection. Collection name:", "collection", TreeHelper::checkName);
        // Cancelling this second dialog ends the whole command, so no database is created without
        // its collection.
        if (collDialog.open() != Window.OK) {
            return;
        }
        String collection = collDialog.getValue().trim();
        Connection connection = project.getConnection();
        // The database comes into being with its first collection; on success the connection node
        // is refreshed to show it.
        run("Add Database", () -> connection.getDatabase(database).createCollection(collection), () -> refresh(project));
    }

    /** Database &gt; Drop Database: drops the selected databases after asking. */
    void dropDatabase() {
        // Only database nodes count; other selected nodes are ignored, and a selection without any
        // database does nothing.
        List<ContainerNode> databases = tree().getSelectedNodes().stream().filter(ContainerNode.class::isInstance)
                .map(ContainerNode.class::cast).collect(Collectors.toList());
        if (databases.isEmpty()) {
            return;
        }
        // Names are quoted and joined, e.g. shop and logs give "'shop', 'logs'".
        String names = databases.stream().map(ContainerNode::getName).collect(Collectors.joining("', '", "'", "'"));
        if (!MessageDialogs.confirmYesNo(shell(), "Drop Database",
                "Drop the database(s) " + names + " with all their collections? This cannot be undone.")) {
            return;
        }
        // Dropping the databases and updating the tree are both left to AppConnections.
        connections().dropDatabases(databases);
    }

    // ------------------------------------------------------------------ collections

    /** Database &gt; Add Collection: a new, empty collection in the selected database. */
    void addCollection(String source) {
        ContainerNode database = tree().getSelectedDatabase();
        if (database == null) {
            MessageDialogs.showInfoMessage(shell(), "Add Collection", "Please select a database in the tree.");
            return;
        }
        InputDialog dialog = new InputDialog(shell(), "Add Collection",
                "Name of the new collection in '" + database.getName() + "':", "", TreeHelper::checkName);
        if (dialog.open() != Window.OK) {
            return;
        }
        String name = dialog.getValue().trim();
        Connection connection = database.getConnection();
        // The source only goes to the debug log.
        Logger.debug("Add collection from {}", source);
        run("Add Collection", () -> connection.getDatabase(database.getName()).createCollection(name), () -> refresh(database));
    }

    /** Collection &gt; Rename: renames the selected collection or view. */
    void renameCollection() {
        List<CollectionTarget> selected = tree().getSelectedCollections();
        if (selected.isEmpty()) {
            return;
        }
        // With several collections selected, only the first is renamed.
        CollectionTarget collection = selected.get(0);
        if (collection instanceof TableEditorPage view) {
            // A view is renamed by AppConnections, without the dialog below.
            connections().renameView(view);
            return;
        }
        InputDialog dialog = new InputDialog(shell(), "Rename Collection",
                "Rename collection '" + collection.getDatabaseName() + "." + collection.getName() + "' to:",
                collection.getName(), text -> {
                    String error = checkName(text);
                    // checkName runs first, so blank text reports "Enter a name"; a name that is
                    // unchanged after trimming ("orders " for orders) is refused.
                    if (error == null && text.trim().equals(collection.getName())) {
                        return "Enter a new name";
                    }
                    return error;
                });
        if (dialog.open() != Window.OK) {
            return;
        }
        connections().renameCollection(collection, dialog.getValue().trim());
    }

    /** Collection &gt; Clear: deletes all documents of the selected collections after asking. */
    void clearCollection() {
        // Views are filtered out since they hold no documents of their own; if only views are
        // selected, nothing happens.
        List<CollectionTarget> selected = tree().getSelectedCollections().stream().filter(c -> !c.isView())
                .collect(Collectors.toList());
        if (selected.isEmpty()) {
            return;
        }
        String names = selected.stream().map(CollectionNode::getName).collect(Collectors.joining("', '", "'", "'"));
        if (!MessageDialogs.confirmYesNo(shell(), "Clear Collection",
                "Delete all documents of " + names + "? The indexes are kept. This cannot be undone.")) {
            return;
        }
        run("Clear Collection", () -> {
            for (CollectionTarget collection : selected) {
                // An empty filter matches every document. All collections are cleared in one task,
                // so a failure stops the loop, and the collections before it stay cleared.
                collection.getConnection().getDatabase(collection.getDatabaseName()).getCollection(collection.getName())
                        .deleteMany(new Document());
            }
        }, () -> appWindow.refreshActiveTab());
    }

    /** Collection &gt; Drop: drops the selected collections and views after asking. */
    void dropCollection() {
        // Copied into a list of the base type CollectionNode, which dropCollections takes; unlike
        // in clearCollection, views stay in.
        List<CollectionNode> selected = new ArrayList<>(tree().getSelectedCollections());
        if (selected.isEmpty()) {
            return;
        }
        String names = selected.stream().map(CollectionNode::getName).collect(Collectors.joining("', '", "'", "'"));
        if (!MessageDialogs.confirmYesNo(shell(), "Drop Collection", "Drop " + names + "? This cannot be undone.")) {
            return;
        }
        connections().dropCollections(selected);
    }

    /** Database &gt; Add View: a view on a collection of the selected database, with a pipeline. */
    void addView() {
        ContainerNode database = tree().getSelectedDatabase();
        if (database == null) {
            MessageDialogs.showInfoMessage(shell(), "Add View", "Please select a database in the tree.");
            return;
        }
        // The first selected collection, if any, is offered as the view's source.
        List<CollectionTarget> selected = tree().getSelectedCollections();
        InputDialog nameDialog = new InputDialog(shell(), "Add View", "Name of the new view:", "", TreeHelper::checkName);
        if (nameDialog.open() != Window.OK) {
            return;
        }
        InputDialog sourceDialog = new InputDialog(shell(), "Add View", "Collection the view reads:",
                selected.isEmpty() ? "" : selected.get(0).getName(), TreeHelper::checkName);
        if (sourceDialog.open() != Window.OK) {
            return;
        }
        // Three dialogs run in turn, and cancelling any of them ends the command before anything
        // is parsed or sent.
        JsonDialog pipelineDialog = new JsonDialog(shell(), "Add View", "Pipeline (a JSON array of stages):", "[]");
        if (pipelineDialog.open() != Window.OK) {
            return;
        }
        String name = nameDialog.getValue().trim();
        String source = sourceDialog.getValue().trim();
        List<?> pipeline;
        try {
            // Document.parse needs a document, so the array is wrapped as the field p; e.g.
            // [{"$match": {"a": 1}}] becomes a list of one Document. A parse error or a value that
            // is not an array lands in the catch.
            pipeline = Document.parse("{\"p\": " + pipelineDialog.getValue() + "}").getList("p", Object.class);
        } catch (RuntimeException e) {
            MessageDialogs.showErrorMessage(shell(), "Add View", "The pipeline is not a valid JSON array: " + e.getMessage());
            return;
        }
        Connection connection = database.getConnection();
        // The create command with viewOn and pipeline makes the view; the source name was checked
        // by checkName, like the view name.
        run("Add View", () -> connection.getDatabase(database.getName())
                .runCommand(new Document("create", name).append("viewOn", source).append("pipeline", pipeline)),
                () -> refresh(database));
    }

    /** Database &gt; Add GridFS Bucket: creates the default bucket (fs.files, fs.chunks). */
    void addGridFsBucket() {
        ContainerNode database = tree().getSelectedDatabase();
        // Without a selected database nothing happens and no message is shown.
        if (database != null) {
            connections().createGridFsBucket(database);
        }
    }

    // ------------------------------------------------------------------ validators

    /** Collection &gt; Add / Edit Validator: edits the selected collection's validator with collMod. */
    void editValidator() {
        List<CollectionTarget> selected = tree().getSelectedCollections();
        // Only the first selection counts, and it must not be a view.
        if (selected.isEmpty() || selected.get(0).isView()) {
            MessageDialogs.showInfoMessage(shell(), "Validator", "Please select a collection in the tree.");
            return;
        }
        CollectionTarget collection = selected.get(0);
        Connection connection = collection.getConnection();
        Document options = new Document();
        // listCollections filtered by name yields at most the one entry, and it runs before the
        // dialog, on the calling thread. With no entry or no options, the defaults leave an empty
        // validator, shown as {}.
        for (Document info : connection.getDatabase(collection.getDatabaseName())
                .listCollections().filter(new Document("name", collection.getName()))) {
            options = info.get("options", new Document());
        }
        Document validator = options.get("validator", new Document());
        JsonDialog dialog = new JsonDialog(shell(), "Validator of " + collection.getName(),
                "Validator (a query document; {} removes validation):", validator.toJson());
        if (dialog.open() != Window.OK) {
            return;
        }
        Document newValidator;
        try {
            // A parse failure keeps the old validator and shows the error.
            newValidator = Document.parse(dialog.getValue());
        } catch (RuntimeException e) {
            MessageDialogs.showErrorMessage(shell(), "Validator", "The validator is not a valid JSON document: " + e.getMessage());
            return;
        }
        // collMod replaces the validator; the follow-up is empty, so nothing is refreshed
        // afterwards.
        run("Validator", () -> connection.getDatabase(collection.getDatabaseName())
                .runCommand(new Document("collMod", collection.getName()).append("validator", newValidator)), () -> { });
    }

    // ------------------------------------------------------------------ indexes

    /** Collection &gt; Add Index: the index editor on the selected collection. */
    void addIndex() {
        List<CollectionTarget> selected = tree().getSelectedCollections();
        if (selected.isEmpty() || selected.get(0).isView()) {
            MessageDialogs.showInfoMessage(shell(), "Add Index", "Please select a collection in the tree.");
            return;
        }
        CollectionTarget collection = selected.get(0);
        // A null index name and false open the editable editor with no index chosen; the tree is
        // refreshed only when open returns true.
        if (IndexEditorDialog.open(shell(), collection.getConnection(), collection.getDatabaseName(), collection.getName(),
                null, false)) {
            refresh(collection);
        }
    }

    /** Index &gt; Edit Index: the index editor on the selected index, which drops and recreates it. */
    void editIndex() {
        IndexNode index = selectedIndex();
        if (index != null && IndexEditorDialog.open(shell(), index.getConnection(), index.getDatabaseName(),
                index.getCollectionName(), index.getIndexName(), false)) {
            // The index's parent is refreshed, not the index node itself.
            refresh(index.getParent());
        }
    }

    /** Index &gt; View Details: the index editor on the selected index, read-only. */
    void viewIndexDetails() {
        IndexNode index = selectedIndex();
        if (index != null) {
            // Passing true opens the same editor read-only, and nothing is refreshed afterwards.
            IndexEditorDialog.open(shell(), index.getConnection(), index.getDatabaseName(), index.getCollectionName(),
                    index.getIndexName(), true);
        }
    }

    /** Index &gt; Drop Index: drops the selected indexes after asking. */
    void dropIndex() {
        List<IndexNode> indexes = selectedIndexes();
        if (indexes.isEmpty()) {
            return;
        }
        String names = indexes.stream().map(IndexNode::getIndexName).collect(Collectors.joining("', '", "'", "'"));
        if (!MessageDialogs.confirmYesNo(shell(), "Drop Index", "Drop the index(es) " + names + "?")) {
            return;
        }
        connections().dropIndexes(indexes);
    }

    /** Index &gt; Hide / Unhide Index: hides the selected indexes from the query planner, or shows them again. */
    void setIndexHidden(boolean hidden) {
        List<IndexNode> indexes = selectedIndexes();
        if (indexes.isEmpty()) {
            return;
        }
        // All indexes change in one background task; afterwards each index's parent is refreshed
        // once per index, even when several indexes share a collection.
        run(hidden ? "Hide Index" : "Unhide Index", () -> {
            for (IndexNode index : indexes) {
                // Each index gets its own collMod; hiding a_1 on orders sends {collMod: "orders",
                // index: {name: "a_1", hidden: true}}.
                index.getConnection().getDatabase(index.getDatabaseName()).runCommand(new Document("collMod",
                        index.getCollectionName()).append("index",
                                new Document("name", index.getIndexName()).append("hidden", hidden)));
            }
        }, () -> indexes.forEach(index -> refresh(index.getParent())));
    }

    private IndexNode selectedIndex() {
        List<IndexNode> indexes = selectedIndexes();
        // The single-index commands use only the first selected index.
        return indexes.isEmpty() ? null : indexes.get(0);
    }

    private List<IndexNode> selectedIndexes() {
        // Non-index nodes in the selection are dropped.
        return tree().getSelectedNodes().stream().filter(IndexNode.class::isInstance).map(IndexNode.class::cast)
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ helpers

    private void refresh(ConnectionTab node) {
        // A null node is ignored.
        if (node == null) {
            return;
        }
        // invalidate() comes before the viewer refresh, so the viewer refreshes the node in its
        // invalidated state.
        node.invalidate();
        tree().getTreeViewer().refresh(node);
    }

    /** Runs the database work off the UI thread, then the follow-up, or shows the error. */
    private static void run(String title, Runnable work, Runnable onSuccess) {
        // work runs as the DbTask's execute. The AsyncTask then checks hasError() and either shows
        // the error under the title or runs onSuccess, never both.
        TaskRunner.execute(new DbTask() {
            @Override
            public void execute() {
                work.run();
            }
        }, null, new AsyncTask() {
            @Override
            public void run() {
                if (hasError()) {
                    MessageDialogs.showThrowableDialog(shell(), title, getError());
                } else {
                    onSuccess.run();
                }
            }
        });
    }

    /** Database and collection names may not be empty or contain '$' or a NUL character. */
    private static String checkName(String text) {
        // Returning null tells the JFace validator that the text is valid; any string returned is
        // shown as the error.
        if (text == null || text.isBlank()) {
            return "Enter a name";
        }
        // A NUL character is refused as well, with the same message.
        if (text.contains("$") || text.indexOf('\0') >= 0) {
            return "The name may not contain '$'";
        }
        return null;
    }

    /** Asks for a multi-line JSON text. */
    private static final class JsonDialog extends Dialog {

        private final String title;
        private final String message;
        /**
         * Holds the initial text until OK copies the edited text in; after Cancel it still holds
         * the initial text.
         */
        private String value;
        /**
         * Created in createDialogArea, so it is only usable while the dialog is open.
         */
        private Text text;

        JsonDialog(Shell parent, String title, String message, String initial) {
            super(parent);
            this.title = title;
            this.message = message;
            this.value = initial;
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText(title);
        }

        @Override
        protected boolean isResizable() {
            // Resizable, so long pipelines and validators can be edited in a bigger window.
            return true;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            new Label(area, SWT.NONE).setText(message);
            text = new Text(area, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
            // The hints give the text box a starting size of 480 by 200, and the fill and grab
            // settings let it grow with the window.
            data.widthHint = 480;
            data.heightHint = 200;
            text.setLayoutData(data);
            // A null initial value shows an empty box.
            text.setText(value == null ? "" : value);
            return area;
        }

        @Override
        protected void okPressed() {
            // The text is read before super.okPressed, which closes the dialog and disposes the
            // Text; reading it afterwards would fail.
            value = text.getText();
            super.okPressed();
        }

        String getValue() {
            return value;
        }
    }
}
