package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.searchindex.LoadState;
import app.searchindex.SearchIndexCollection;
import app.searchindex.SearchIndexItem;
import app.searchindex.SearchIndexMenuContributor;
import app.utils.connman.Connection;
import t3.eldanex.gui.CollectionCopier;
import t3.eldanex.gui.nav.Navigator;
import t3.utils.export.connectiontree.TreeEscapeKeyAdapter;
import t3.utils.export.wizard.ConnectionExportWizard;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.ExportWizardDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.model.NodeTreeViewer;
import t3.utils.nodes.DocumentLocation;
import t3.utils.progress.ProgressFactory;
import t3.utils.progress.registry.ProgressRegistry;
import t3.utils.swt.SwtUtils;
import t3.utils.mongo.tasks.AsyncTask;
import t3.utils.mongo.tasks.DbTask;
import t3.utils.tasks.background.TaskRunner;
import t3.utils.tree.CollectionNode;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.GroupNode;
import t3.utils.tree.IndexGroup;
import t3.utils.tree.IndexNode;
import t3.utils.tree.ProjectNode;
import t3.utils.ui.model.ConnectionModel;

/**
 * The server tree of the main window's sidebar: the open connections with their databases,
 * collection and view folders and collections. It answers what is selected, finds nodes, keeps
 * the tree's clipboard of copied collections and databases, and runs the tree's actions (export,
 * paste, add view, show statistics).
 */
public class TreePanel {

    /** Stands for the children of a node while they are read from the server. */
    private static final Object LOADING = new Object() {
        @Override
        public String toString() {
            return "Loading...";
        }
    };

    protected final AppWindow appWindow;
    private final Composite panel;
    private final NodeTreeViewer viewer;
    private final TreeClipboard clipboard = new TreeClipboard();
    private boolean focused;

    public final ViewActions viewHandler = new ViewActions();
    public final CollectionActions collectionHandler = new CollectionActions();
    public final IndexActions indexHandler = new IndexActions();
    public final CopyActions copyHelper = new CopyActions();
    public final StatsActions statsPanel = new StatsActions();
    public final InlineEditor inlineEditor = new InlineEditor();

    public TreePanel(Composite parent, AppWindow appWindow) {
        this.appWindow = appWindow;
        panel = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        panel.setLayout(layout);

        viewer = new NodeTreeViewer(panel, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.setUseHashlookup(true);
        viewer.setContentProvider(new NodeContentProvider());
        viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new NodeLabelProvider()));
        ConnectionModel.setSelectionSource(this::getSelectedConnection);
        viewer.getTree().addListener(SWT.FocusIn, e -> focused = true);
        viewer.getTree().addListener(SWT.FocusOut, e -> focused = false);
        viewer.getTree().addKeyListener(new TreeEscapeKeyAdapter(this, viewer.getTree()));
        addContextMenu();
        // A double-click or Enter opens the selected nodes, each by its default action.
        viewer.addOpenListener(e -> appWindow.openItems(new app.utils.OpenContext("connectionTree"), getSelectedNodes()));
    }

    /**
     * The context menu: the search index items on search index nodes ("Search Indexes" folders and their indexes),
     * and the menu bar's Connection, Database, Collection and Index menus for the selected nodes.
     */
    private void addContextMenu() {
        SearchIndexMenuContributor contributor = new SearchIndexMenuContributor(new PluginContext(viewer));
        Menu menu = new Menu(viewer.getTree());
        viewer.getTree().setMenu(menu);
        menu.addListener(SWT.Show, e -> {
            for (MenuItem item : menu.getItems()) {
                item.dispose();
            }
            contributor.addMenuItems(menu);
            contributor.addDropMenuItems(menu);
            appWindow.getActiveHost().buildTreeMenu(menu);
        });
    }

    // ------------------------------------------------------------------ widgets

    public Control getControl() {
        return panel;
    }

    /** The control whose resize and other events callers listen to. */
    public Control getNotifier() {
        return panel;
    }

    public Tree getTree() {
        return viewer.getTree();
    }

    public NodeTreeViewer getTreeViewer() {
        return viewer;
    }

    public NodeTreeViewer getViewer() {
        return viewer;
    }

    public boolean isHidden() {
        return panel.isDisposed() || !panel.isVisible();
    }

    public boolean isFocused() {
        return focused;
    }

    /** Gives the tree the keyboard focus, or takes it away to the tab area. */
    public void setFocused(boolean focus) {
        if (getTree().isDisposed()) {
            return;
        }
        if (focus) {
            getTree().setFocus();
        } else if (focused && appWindow.getTabFolder() != null && !appWindow.getTabFolder().isDisposed()) {
            appWindow.getTabFolder().setFocus();
        }
    }

    /**
     * Selects the node (a connection, database, collection... of the tree), expanding the tree to
     * it; with focus the tree takes the keyboard focus. Null clears the selection.
     */
    public void selectNode(Object node, boolean focus) {
        if (getTree().isDisposed()) {
            return;
        }
        if (node == null) {
            viewer.setSelection(StructuredSelection.EMPTY);
            return;
        }
        viewer.setSelection(new StructuredSelection(node), true);
        setFocused(focus);
    }

    /** Enables or disables the tree (e.g. while the access manager changes who may see what). */
    public void setEnabledState(boolean enabled) {
        if (!panel.isDisposed()) {
            SwtUtils.setEnabled(getTree(), enabled);
        }
    }

    // ------------------------------------------------------------------ selection

    public TreeItem[] getSelectedItems() {
        return getTree().isDisposed() ? new TreeItem[0] : getTree().getSelection();
    }

    public boolean hasSelection() {
        return getSelectedItems().length > 0;
    }

    /** The selected nodes, in selection order. */
    public List<ConnectionTab> getSelectedNodes() {
        List<ConnectionTab> nodes = new ArrayList<>();
        if (viewer.getSelection() instanceof IStructuredSelection selection) {
            for (Object element : selection.toList()) {
                if (element instanceof ConnectionTab node) {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    /** The first selected node, or null. */
    public ConnectionTab getSelectedNode() {
        List<ConnectionTab> nodes = getSelectedNodes();
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /** The connection of the first selected node, or null. */
    public Connection getSelectedConnection() {
        ConnectionTab node = getSelectedNode();
        return node == null ? null : node.getConnection();
    }

    /** The selected collections and views. */
    public List<CollectionTarget> getSelectedCollections() {
        return getSelectedNodes().stream().filter(CollectionTarget.class::isInstance).map(CollectionTarget.class::cast)
                .collect(Collectors.toList());
    }

    /** The database of the first selected node, or null (for a connection node or nothing). */
    public ContainerNode getSelectedDatabase() {
        for (ConnectionTab node = getSelectedNode(); node != null; node = node.getParent()) {
            if (node instanceof ContainerNode database) {
                return database;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ nodes

    /** The connections shown in the tree. */
    public List<Connection> getConnections() {
        return projectNodes().stream().map(ProjectNode::getConnection).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private List<ProjectNode> projectNodes() {
        List<ProjectNode> nodes = new ArrayList<>();
        if (viewer.getInput() instanceof List<?> input) {
            for (Object element : input) {
                if (element instanceof ProjectNode project) {
                    nodes.add(project);
                }
            }
        }
        return nodes;
    }

    /** The node of the connection, or null when it is not in the tree. */
    public ProjectNode findProjectNode(Connection connection) {
        if (connection == null) {
            return null;
        }
        for (ProjectNode node : projectNodes()) {
            if (node.getConnection() != null && Objects.equals(node.getConnection().getId(), connection.getId())) {
                return node;
            }
        }
        return null;
    }

    /** The node of the connection's database, or null. */
    public ContainerNode findContainer(Connection connection, String database) {
        ProjectNode project = findProjectNode(connection);
        return project == null ? null : project.findDatabase(database);
    }

    /** Takes a node out of the tree (e.g. a collection that was dropped or replaced). */
    public void removeNode(ConnectionTab node) {
        ConnectionTab parent = node.getParent();
        node.remove();
        if (parent != null) {
            viewer.refresh(parent);
        } else {
            viewer.refresh();
        }
    }

    /** Shows the tree's nodes again, keeping what was read from the server. */
    public void refresh() {
        if (!getTree().isDisposed()) {
            viewer.refresh(true);
        }
    }

    /** Reads the selected nodes (all connections when nothing is selected) again from the server. */
    public void refreshTree() {
        List<ConnectionTab> nodes = getSelectedNodes();
        List<? extends ConnectionTab> targets = nodes.isEmpty() ? projectNodes() : nodes;
        for (ConnectionTab node : targets) {
            node.invalidate();
        }
        refresh();
    }

    public Navigator getNavigator() {
        return appWindow.getNavigator();
    }

    /** Opens a collection's documents in a tab (the action's source is passed on for statistics). */
    public void openCollection(CollectionTarget collection, String source) {
        if (collection == null || collection.getConnection() == null) {
            return;
        }
        appWindow.openTab(new DocumentLocation(collection.getConnection(), collection.getDatabaseName(),
                collection.getName(), null), source);
    }

    /** Opens a view's documents in a tab. */
    public void openView(CollectionTarget view) {
        if (view == null || view.getConnection() == null) {
            return;
        }
        appWindow.openTab(new DocumentLocation(view.getConnection(), view.getDatabaseName(), view.getName(), null),
                "connectionTree");
    }

    // ------------------------------------------------------------------ export and import

    /**
     * Collection &gt; Export and the toolbar's Export: the export wizard, with the selected collections
     * (or the selected database) checked; the sources it ends with open in export tabs in its format.
     */
    public void export() {
        ConnectionExportWizard wizard = new ConnectionExportWizard();
        if (new ExportWizardDialog(AppWindow.getShell(), wizard).open() == Window.OK) {
            TaskLauncher.launch(new ContextNode(appWindow, wizard.getSources(), wizard.getExportFormat(), "connectionTree", null));
        }
    }

    /** Database &gt; Export Collections: the export wizard with the selected database's collections checked. */
    public void exportCollections() {
        export();
    }

    // ------------------------------------------------------------------ clipboard

    public TreeClipboard getClipboard() {
        return clipboard;
    }

    /**
     * Pastes the copied collections into the selected database (or the database of the selected
     * collection): they are copied with their documents and indexes.
     */
    public void paste() {
        if (!clipboard.items.isEmpty() && clipboard.items.get(0) instanceof IndexNode) {
            pasteIndexes();
            return;
        }
        if (!clipboard.items.isEmpty() && clipboard.items.get(0) instanceof ContainerNode) {
            pasteDatabases();
            return;
        }
        pasteCollections(clipboard.items, getSelectedDatabase(), getSelectedDatabase());
    }

    /**
     * Pastes the copied databases onto the selected connection: each one's collections go to the database of its name;
     * a database the connection lacks shows in the tree once the connection's node is read again.
     */
    private void pasteDatabases() {
        ProjectNode project = findProjectNode(getSelectedConnection());
        if (project == null) {
            return;
        }
        for (ConnectionTab copied : clipboard.items) {
            if (!(copied instanceof ContainerNode)) {
                continue;
            }
            ContainerNode database = project.findDatabase(copied.getName());
            pasteCollections(((ContainerNode) copied).getCollectionsGroup().getChildren(),
                    database != null ? database : new ContainerNode(copied.getName(), project),
                    database != null ? database : project);
        }
    }

    /** Copies each collection to the collection of its name in the target database, then refreshes the given node. */
    private void pasteCollections(List<ConnectionTab> items, ContainerNode target, ConnectionTab refreshed) {
        if (items.isEmpty() || target == null) {
            return;
        }
        List<CollectionTarget> sources = items.stream().filter(CollectionTarget.class::isInstance)
                .map(CollectionTarget.class::cast).collect(Collectors.toList());
        if (sources.isEmpty()) {
            return;
        }
        CollectionTarget destination = target.getCollectionsGroup() == null ? null
                : new CollectionTarget(sources.get(0).getName(), target.getCollectionsGroup());
        if (destination != null) {
            destination.remove();
        }
        CollectionCopier copier = new CollectionCopier(new ProgressFactory(), database -> refreshNode(refreshed),
                appWindow.getMongoApp(), AppWindow.getShell(),
                new ProgressRegistry(() -> appWindow.getLayout().getModel()));
        copier.copyCollections(sources, destination);
    }

    /** Pastes the copied indexes onto the selected collection (not a view). */
    private void pasteIndexes() {
        List<CollectionTarget> selected = getSelectedCollections();
        if (selected.isEmpty() || selected.get(0).isView()) {
            return;
        }
        CollectionTarget target = selected.get(0);
        List<t3.utils.model.CollectionRef> sources = clipboard.items.stream().filter(IndexNode.class::isInstance)
                .map(IndexNode.class::cast)
                .map(index -> new t3.utils.model.CollectionRef(index.getConnection().getId(), index.getDatabaseName(),
                        index.getCollectionName(), index.getIndexName()))
                .collect(Collectors.toList());
        new IndexCopier(appWindow).copyIndexes(sources,
                new DocumentLocation(target.getConnection(), target.getDatabaseName(), target.getName(), null));
    }

    void refreshNode(ConnectionTab node) {
        SwtUtils.runAsync(() -> {
            node.invalidate();
            if (!getTree().isDisposed()) {
                viewer.refresh(node);
            }
        });
    }

    /** What was copied in the tree: collections, views or databases, for pasting elsewhere. */
    public static final class TreeClipboard {

        public final List<ConnectionTab> items = new ArrayList<>();

        void set(List<? extends ConnectionTab> copied) {
            items.clear();
            items.addAll(copied);
        }

        @Override
        public String toString() {
            if (items.isEmpty()) {
                return "Collection";
            }
            if (items.size() == 1) {
                return "'" + items.get(0).getName() + "'";
            }
            return items.size() + (items.get(0) instanceof ContainerNode ? " Databases" : " Collections");
        }
    }

    // ------------------------------------------------------------------ actions on the selection

    /** Views on the selected collection. */
    public final class ViewActions {

        /** Add View Here: creates a view on the selected collection with an empty pipeline. */
        public void addViewHere() {
            List<CollectionTarget> selected = getSelectedCollections();
            if (selected.isEmpty()) {
                return;
            }
            CollectionTarget source = selected.get(0);
            InputDialog dialog = new InputDialog(AppWindow.getShell(), "Add View",
                    "Name of the view on '" + source.getName() + "':", source.getName() + "_view",
                    text -> text == null || text.isBlank() ? "Enter a name" : null);
            if (dialog.open() != Window.OK) {
                return;
            }
            String name = dialog.getValue().trim();
            Connection connection = source.getConnection();
            String database = source.getDatabaseName();
            ContainerNode databaseNode = source.getDatabase();
            runInBackground(() -> connection.getDatabase(database)
                    .runCommand(new Document("create", name).append("viewOn", source.getName())
                            .append("pipeline", new ArrayList<Document>())),
                    error -> {
                        if (error != null) {
                            MessageDialogs.showThrowableDialog(AppWindow.getShell(), "Add View", error);
                        } else if (databaseNode != null) {
                            refreshNode(databaseNode);
                        }
                    });
        }
    }

    /** Collections selected in the tree. */
    public final class CollectionActions {

        /** Copy Collection: puts the selected collections and views on the tree's clipboard. */
        public void copyCollection() {
            List<CollectionTarget> selected = getSelectedCollections();
            if (!selected.isEmpty()) {
                clipboard.set(selected);
            }
        }
    }

    /** Indexes selected in the tree. */
    public final class IndexActions {

        /** Copy Index: puts the selected index nodes on the tree's clipboard. */
        public void copyIndex() {
            List<ConnectionTab> indexes = getSelectedNodes().stream()
                    .filter(node -> !(node instanceof CollectionNode) && !(node instanceof ContainerNode)
                            && !(node instanceof GroupNode) && !(node instanceof ProjectNode))
                    .collect(Collectors.toList());
            if (!indexes.isEmpty()) {
                clipboard.set(indexes);
            }
        }
    }

    /** Whole databases selected in the tree. */
    public final class CopyActions {

        /** Copy All Collections/Views/Buckets: puts every collection of the selected database on the clipboard. */
        public void copySelection() {
            ContainerNode database = getSelectedDatabase();
            if (database == null) {
                return;
            }
            List<ConnectionTab> collections = new ArrayList<>();
            for (ConnectionTab group : database.getChildren()) {
                for (ConnectionTab child : group.getChildren()) {
                    if (child instanceof CollectionNode) {
                        collections.add(child);
                    }
                }
            }
            clipboard.set(collections);
        }

        /** Copy Database(s): puts the selected databases on the clipboard. */
        public void copyDatabases() {
            clipboard.set(getSelectedNodes());
        }
    }

    /** Statistics of the selection. */
    public final class StatsActions {

        /** Shows the statistics of the selected collection, else of the selected database. */
        public void show() {
            if (!getSelectedCollections().isEmpty()) {
                appWindow.openTableStats();
            } else {
                appWindow.openStats();
            }
        }
    }

    /** Renaming a node in place in the tree. */
    public final class InlineEditor {

        private boolean editing;

        public boolean isEditing() {
            return editing;
        }

        /** Ends a rename in progress. */
        public void apply() {
            editing = false;
        }
    }

    public boolean isEditing() {
        return inlineEditor.isEditing();
    }

    // ------------------------------------------------------------------ viewer

    /** Children of the nodes; those read from the server are read in the background. */
    private final class NodeContentProvider implements ITreeContentProvider {

        @Override
        public Object[] getElements(Object input) {
            return input instanceof List<?> list ? list.toArray() : new Object[0];
        }

        @Override
        public Object[] getChildren(Object element) {
            if (!(element instanceof ConnectionTab node)) {
                return new Object[0];
            }
            if (node instanceof CollectionTarget collection) {
                // a collection shows its indexes and search indexes
                return collection.supportsIndexes()
                        ? new Object[] {collection.getIndexParent(), collection.getSearchIndexes()} : new Object[0];
            }
            if (node instanceof SearchIndexCollection searchIndexes) {
                if (searchIndexes.getLoadState() == LoadState.NOT_LOADED) {
                    searchIndexes.refresh().whenComplete((result, error) -> SwtUtils.runInUiAsync(getTree(),
                            (Runnable) () -> viewer.refresh(searchIndexes, true)));
                }
                return searchIndexes.getItems().toArray();
            }
            if (node.isLoaded() || node instanceof GroupNode) {
                return node.getChildren().toArray();
            }
            loadInBackground(node);
            return new Object[] {LOADING};
        }

        @Override
        public Object getParent(Object element) {
            if (element instanceof SearchIndexCollection searchIndexes) {
                return searchIndexes.getCollection();
            }
            if (element instanceof SearchIndexItem searchIndex) {
                return searchIndex.getFolder();
            }
            return element instanceof ConnectionTab node ? node.getParent() : null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return element instanceof ProjectNode || element instanceof ContainerNode || element instanceof GroupNode
                    || element instanceof CollectionTarget collection && collection.supportsIndexes()
                    || element instanceof IndexGroup || element instanceof SearchIndexCollection;
        }
    }

    private void loadInBackground(ConnectionTab node) {
        runInBackground(() -> node.load(null), error -> {
            if (error != null) {
                Logger.warn(error, "Loading {} failed", node.getName());
            }
            if (!getTree().isDisposed()) {
                viewer.refresh(node);
            }
        });
    }

    /** Runs the work off the UI thread, then the follow-up on the UI thread with the error, if any. */
    private static void runInBackground(Runnable work, java.util.function.Consumer<Throwable> followUp) {
        TaskRunner.execute(new DbTask() {
            @Override
            public void execute() {
                work.run();
            }
        }, null, new AsyncTask() {
            @Override
            public void run() {
                followUp.accept(getError());
            }
        });
    }

    private static final class NodeLabelProvider extends LabelProvider
            implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

        @Override
        public StyledString getStyledText(Object element) {
            if (element instanceof CollectionNode node) {
                return new StyledString(node.getName());
            }
            if (element instanceof ContainerNode node) {
                return new StyledString(node.getName());
            }
            if (element instanceof IndexNode index && index.isHidden()) {
                return new StyledString(index.getName()).append(" (hidden)", StyledString.QUALIFIER_STYLER);
            }
            if (element instanceof GroupNode node) {
                StyledString text = new StyledString(node.getName());
                if (node.isLoaded()) {
                    text.append(" (" + node.getChildren().size() + ")", StyledString.COUNTER_STYLER);
                }
                return text;
            }
            return new StyledString(String.valueOf(element));
        }

        @Override
        public Image getImage(Object element) {
            if (element instanceof ProjectNode) {
                return IconRegistry.get(IconKey.Server);
            }
            if (element instanceof ContainerNode) {
                return IconRegistry.get(IconKey.Database);
            }
            if (element instanceof GroupNode || element instanceof IndexGroup || element instanceof SearchIndexCollection) {
                return IconRegistry.get(IconKey.OpenConnectionsTreeFolder);
            }
            if (element instanceof IndexNode || element instanceof SearchIndexItem) {
                return IconRegistry.get(IconKey.Index);
            }
            if (element instanceof CollectionTarget target && target.isView()) {
                return IconRegistry.get(IconKey.View);
            }
            if (element instanceof CollectionNode) {
                return IconRegistry.get(IconKey.Collection);
            }
            return null;
        }
    }

    /** Selects the node in the tree. */
    public void select(ConnectionTab node) {
        viewer.setSelection(new StructuredSelection(node), true);
    }

    /** True when every given item is gone or there are none. */
    static boolean isEmpty(TreeItem[] items) {
        return items == null || items.length == 0;
    }
}
