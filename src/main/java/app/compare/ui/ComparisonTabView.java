/*
 * Builds a tab where the user opens source and target connections in two trees, pairs collections
 * by dragging from the source tree onto the target tree, and runs the resulting comparison set as
 * a task. The constructor lays out a header toolbar, the two tree panes with an overlay column
 * between them that paints connector lines, and a table with one TreeDiffRow per comparison.
 * Connections open off the UI thread through connectAsync and become ProjectNode roots.
 * restoreComparisons then re-expands each row's collections while CountDownLatch counts track
 * completion, and afterwards restoreViewers rebinds rows to tree items. Edits go through
 * markUnsaved, and saveState writes connection ids, task identity, the dirty flag and the
 * serialized set so the descriptor constructor can rebuild the tab.
 */
package app.compare.ui;

import static t3.utils.swt.SwtUtils.prepare;
import static t3.utils.swt.SwtUtils.runAsync;
import static t3.utils.swt.SwtUtils.runSync;
import static t3.utils.swt.SwtUtils.scale;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.evnorio.DiffRecord;
import t3.compare.ui.dialogs.DiffWindow;
import app.diff.row.TreeDiffRow;
import app.eldanex.gui.AppWindow;
import app.eldanex.gui.DataTabManager;
import app.eldanex.gui.DataTreeViewer;
import task.model.DataCompareTask;
import t3.tasks.SerializerFactory;
import t3.tasks.TaskRegistry;
import task.model.ManagedJob;
import t3.tasks.editor.EditorHandle;
import t3.tasks.editor.ExecutionType;
import t3.task.feature.FeatureGate;
import t3.tasks.editor.FreeImporterGate;
import t3.tasks.editor.MenuEntry;
import t3.tasks.ui.SearchDispatcher;
import t3.tasks.editor.TaskEditorBuilder;
import t3.tasks.editor.TaskPanel;
import t3.tasks.ui.ToolbarBuilder;
import app.utils.AppRuntime;
import org.apache.commons.lang3.ArrayUtils;
import app.utils.ColumnResizeListener;
import app.utils.DragDataStore;
import app.utils.Feature;
import app.utils.ListDropHandler;
import app.utils.NamedThread;
import t3.utils.tabs.Persistable;
import app.utils.Platform;
import app.utils.RoleCallback;
import app.utils.SearchOptions;
import app.utils.TaskEditor;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionOperation;
import app.utils.document.DocumentField;
import t3.utils.export.model.ComparisonSet;
import t3.compare.ui.ComparisonDefinition;
import t3.compare.ui.TreeSectionBuilder;
import app.utils.gui.AcceleratorWidget;
import app.utils.gui.TabCloseCheck;
import app.utils.gui.PromptContentFactory;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme2;
import t3.utils.keybinding.BooleanAction;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.loading.documents.DocumentLoader;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.TabDescriptorBase;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SplitPanel;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.ProgressHost;
import t3.utils.swt.tabs.TabItemRef;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;
import t3.utils.tree.TreeContentProvider;
import t3.utils.tree.TreeLabelProvider;

/**
 * Instances come from create, createWithConnection or the package-private descriptor constructor.
 * The private constructors all funnel into the seven-argument one, which builds the whole widget
 * tree.
 */
public final class ComparisonTabView
        extends DocumentTab implements TaskPanel, TaskEditor, TabCloseCheck, Persistable {

    private static final String TAB_NAME = "ComparisonTab";

    /**
     * Open connections the user has added on the source side of this tab; {@link #targetConnections} holds the
     * target side.
     */
    final List<Connection> sourceConnections = new ArrayList<>();
    final List<Connection> targetConnections = new ArrayList<>();
    /**
     * A system color owned by the display. It is used as the item foreground wherever a tree item
     * is painted with a comparison color, and it must not be disposed by this tab.
     */
    final Color selectionColor = getDisplay().getSystemColor(SWT.COLOR_BLACK);
    /**
     * Table viewer whose input is the comparisons list of the current comparisonSet. reset swaps
     * in a new list, so the viewer must be re-fed whenever the holder is replaced.
     */
    TableViewer comparisonViewer;
    Menu tableMenu;
    /**
     * Replaced wholesale by reset. Every reader goes through comparisonSet.getSet() at the moment
     * it runs, and the header menu receives a supplier rather than the value, so all of them see
     * the newest holder.
     */
    ComparisonSet comparisonSet;
    /**
     * Indirection to the tab item. markUnsaved and the onSaved callback rewrite its title, and
     * both check it for disposal first.
     */
    private TabItemRef tabHolder;
    /**
     * Receives start when the header's run action proceeds and close from closeTab.
     */
    private final TreeSectionBuilder comparisonTask;
    /**
     * Internal flag used to detect if tab content has changed and needs saving.
     */
    private boolean unsavedChanges;
    /**
     * Built in buildHeader. saveState reads the task name and id from it, and onSettingsChanged
     * passes it to the dispatcher.
     */
    private EditorHandle taskPanel;
    /**
     * Vertical split: topPanel holds the trees and the overlay, and the second child holds the
     * comparison table. showOverview maximizes topPanel, which hides the table.
     */
    private final SplitPanel splitter;
    private TreeViewer sourceTree;
    private Menu sourceMenu;
    /**
     * Middle column of topPanel, double buffered so the connector lines repainted on every scroll,
     * wheel, arrow key or expand do not flicker.
     */
    Composite overlayComposite;
    /**
     * Removed after the first drop that creates a pair, or by connectAll when restored rows exist.
     * Both places check or rely on it still existing.
     */
    private Label hintLabel;
    private TreeViewer targetTree;
    private Menu targetMenu;
    Table comparisonTable;
    private Composite topPanel;
    private Composite overviewPanel;
    /**
     * Maps a TreeDiffRow to the DocumentField loaded for its source collection, so reopening the
     * configure dialog for the same row does not reload from the server.
     */
    private final Map dialogCache = new HashMap<>();
    /**
     * ProjectNode roots shown in sourceTree. The list itself is the viewer input, so
     * addConnectionNode only appends to it and refreshes.
     */
    private final List sourceNodes = new ArrayList<>();
    private final List targetNodes = new ArrayList<>();
    private Composite sourceContainer;
    /**
     * Shows the drop area until addConnectionNode switches topControl to sourceContainer.
     * targetStack does the same for the target side.
     */
    private StackLayout sourceStack;
    private Composite targetContainer;
    private StackLayout targetStack;
    private StructuredSelection emptySelection = null;
    /**
     * These five listeners are created by createListeners and installed by installTableListeners,
     * depending on theme and platform, so creation has to come first.
     */
    private Listener treeListener;
    private Listener treeListenerFallback;
    private Listener paintListener;
    private Listener headerListener;
    private Listener resizeListener;

    /**
     * One instance is shared by the tab, topPanel, sourceContainer, both trees and the table, so
     * focus anywhere in the tab reaches the same handler.
     */
    private final FocusListener focusListener = new TabFocusListener(this);

    /**
     * Passing deserialized as true stops both panes from connecting on their own. Connections then
     * come only from a later reset or from user actions.
     */
    public static ComparisonTabView create(
            Composite parent,
            ClosableTab tabItem,
            DataCompareTask comparisonTask,
            TreeSectionBuilder events, boolean deserialized) {
        ComparisonTabView tab = new ComparisonTabView(parent, tabItem, comparisonTask, events, deserialized);
        tab.initialize();
        return tab;
    }

    /**
     * Both panes connect to the same config. Only the source pane then tries to reveal node once
     * its connection node appears.
     */
    public static ComparisonTabView createWithConnection(
            Composite parent,
            ClosableTab tabItem,
            DataCompareTask task,
            ConnectionConfig connection,
            TreeSectionBuilder browser,
            ConnectionTab node) {

        var tab = new ComparisonTabView(parent, tabItem, task, connection, browser, node, false);
        tab.initialize();

        return tab;
    }

    /**
     * Delegates with no connection config and no node to reveal.
     */
    private ComparisonTabView(Composite parent, ClosableTab tab, DataCompareTask task, TreeSectionBuilder comparisonTask,
                              boolean deserialized) {
        this(parent, tab, task, null, comparisonTask, null, deserialized);
    }

    /**
     * The build order matters. The header goes first so it is the first row of this grid.
     * buildPanes must run before the drag, drop and listener wiring below, because it creates both
     * trees, both menus and overlayComposite.
     */
    private ComparisonTabView(
            Composite parent,
            ClosableTab tab,
            DataCompareTask task,
            ConnectionConfig connection,
            TreeSectionBuilder browser,
            ConnectionTab node,
            boolean deserialized) {

        super(parent, SWT.NONE);
        tabHolder = new TabItemRef(tab);
        comparisonSet = new ComparisonSet(new ComparisonDefinition());
        comparisonTask = browser;
        setLayout(GridLayoutBuilder.emptyBuilder().build());
        addFocusListener(focusListener);
        addDisposeListener(this::onDispose);
        buildHeader(this, task);
        prepare(this);

        // Scaled so the sash keeps the same physical width on high-DPI displays.
        splitter = new SplitPanel(this, SWT.VERTICAL);
        splitter.setLayoutData(GridDataBuilder.builder().grab(true, true).build());
        splitter.setSashWidth(scale(8));

        buildPanes(splitter, deserialized, connection, node);
        // The overview bar is a direct child of this tab placed below the splitter. hideOverview
        // then excludes it from the grid and clears any maximized splitter child, so both the
        // trees and the table show.
        buildOverviewBar(this);
        buildComparisonTable(splitter);
        hideOverview();
        // Two weights match the two splitter children created by buildPanes (topPanel) and
        // buildComparisonTable.
        splitter.setWeights(new int[]{50, 50});

        // Drag and drop between the trees declares only a text transfer. The dragged nodes travel
        // through DragDataStore under the TREE_NODES key, which performDrop and canDrop read back.
        final int operations = DND.DROP_MOVE | DND.DROP_COPY;
        final Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};

        sourceTree.addDragSupport(operations, transferTypes,
                new ComparisonDragSource(this, DragDataStore.TREE_NODES, this::selectedItems));

        // Insertion-position feedback is switched off and selection feedback kept on, so hovering
        // a target item highlights it as the pairing partner.
        EditPanel dropListener = new EditPanel(this, targetTree);
        dropListener.setFeedbackEnabled(false);
        dropListener.setSelectionFeedbackEnabled(true);
        targetTree.addDropSupport(operations, transferTypes, dropListener);

        overlayComposite.addPaintListener(this::paintConnectors);

        // Scrolling either tree moves item rows under the fixed overlay, so every scrollbar move
        // must repaint the connector lines.
        final RedrawSelectionListener redrawSelectionListener = new RedrawSelectionListener(this);

        sourceTree.getTree().getVerticalBar().addSelectionListener(redrawSelectionListener);
        sourceTree.getTree().getHorizontalBar().addSelectionListener(redrawSelectionListener);
        targetTree.getTree().getVerticalBar().addSelectionListener(redrawSelectionListener);
        targetTree.getTree().getHorizontalBar().addSelectionListener(redrawSelectionListener);

        Listener btnListener = event -> overlayComposite.redraw();

        sourceTree.getTree().addListener(SWT.MouseWheel, btnListener);
        targetTree.getTree().addListener(SWT.MouseWheel, btnListener);

        ShortcutTable table2 = new ShortcutTable();

        // Arrow keys move the tree selection and can scroll, which again shifts row positions. The
        // only effect here is the overlay repaint, and the action reports false.
        BooleanAction triggerAction = () -> {
            overlayComposite.redraw();
            return false;
        };

        table2.bindKey(SWT.ARROW_UP).onTrigger(triggerAction);
        table2.bindKey(SWT.ARROW_DOWN).onTrigger(triggerAction);

        sourceTree.getTree().addKeyListener(KeyListeners.createKeyListener(table2));
        targetTree.getTree().addKeyListener(KeyListeners.createKeyListener(table2));

        // A single controller instance listens to expand and collapse events on both trees.
        ViewController controller = new ViewController(this);

        sourceTree.addTreeListener(controller);
        targetTree.addTreeListener(controller);
        sourceMenu.addMenuListener(new SourceMenuListener(this));
        targetMenu.addMenuListener(new ResultsPanel(this));

        // Selecting a collection in either tree selects and reveals its row in the table.
        // Double-clicking it opens the configure dialog for that row.
        sourceTree.addSelectionChangedListener(event -> selectComparisonFor(TreeSide.SourceTree));
        targetTree.addSelectionChangedListener(event -> selectComparisonFor(TreeSide.TargetTree));
        sourceTree.addDoubleClickListener(event -> openComparisonFor(TreeSide.SourceTree));
        targetTree.addDoubleClickListener(event -> openComparisonFor(TreeSide.TargetTree));
        splitter.pack();
    }

    /**
     * Rebuilds a tab from a saved descriptor. The registry lookup may return null, and buildHeader
     * copes with a null task. The tab registers with DataTabManager only when the task exists.
     * loadConnections fills the two config lists before deserialization because it can patch the
     * stored map for older versions.
     */
    @SuppressWarnings({"unchecked", "unused"})
    ComparisonTabView(ComparisonTabDescriptor desc, ComponentParams params) {
        this((Composite) params.get("parent"),
                (ClosableTab) params.get("tabItem"),
                (DataCompareTask) TaskRegistry.getInstance().find((UUID) desc.get("taskId"), (String) desc.get("name")),
                AppWindow.getInstance().getDataEvents(), true);

        ManagedJob comparisonTask = TaskRegistry.getInstance()
                .find((UUID) desc.get("taskId"), (String) desc.get("name"));

        if (comparisonTask != null) {
            DataTabManager.getInstance().registerTab(this, comparisonTask.getId());
        }

        List srcConn = new ArrayList<ConnectionConfig>();
        List dstConn = new ArrayList<ConnectionConfig>();

        loadConnections(desc, srcConn, dstConn);

        // reset builds a fresh holder from the deserialized definition, rebinds the table to its
        // rows and starts connecting every loaded config.
        reset(srcConn, dstConn,
                ((ComparisonSet) SerializerFactory.deserialize("DCSUnit", (Map) desc.get("comparisonSet"))).getSet());
        // The stored dirty flag is assigned last, after reset has started connecting.
        unsavedChanges = (boolean) desc.get("unsavedChanges");
    }

    @SuppressWarnings("unchecked")
    private void loadConnections(ComparisonTabDescriptor desc,
                                 List sourceConnections,
                                 List targetConnections) {

        // Descriptors below version 3 store one connection id per side. Newer ones store lists
        // under sourceConnectionIds and targetConnectionIds, which saveState writes.
        int version = desc.getVersion();

        ConnectionConfig config;

        if (version < 3) {
            String source = (String) desc.get("sourceConnectionId");
            String target;

            if (source != null) {
                // UUID.fromString throws IllegalArgumentException on a malformed id. An id that
                // the manager no longer knows is simply skipped in this branch.
                config = (ConnectionConfig) ConnectionManager.getInstance().findConnection(UUID.fromString(source));

                if (config != null) {
                    sourceConnections.add(config);
                }
            }

            target = (String) desc.get("targetConnectionId");

            if (target != null) {
                config = (ConnectionConfig) ConnectionManager.getInstance().findConnection(UUID.fromString(target));

                if (config != null) {
                    targetConnections.add(config);
                }
            }

            // The legacy single ids are copied into the nested comparison-set map before the
            // constructor deserializes it, so the resulting definition carries the same source and
            // target ids as the old descriptor.
            Map rootSet = (Map) desc.get("comparisonSet.comparisonSet");

            if (rootSet != null) {
                rootSet.put("sourceConnectionId", source);
                rootSet.put("targetConnectionId", target);
            }
        } else {
            // Each saved id is parsed and looked up in the manager, and the lists keep the saved
            // order.
            for (String uuidStr : (List<String>) desc.get("sourceConnectionIds")) {
                sourceConnections.add(
                        (ConnectionConfig) ConnectionManager.getInstance().findConnection(UUID.fromString(uuidStr)));
            }

            for (String uuidStr : (List<String>) desc.get("targetConnectionIds")) {
                targetConnections.add(
                        (ConnectionConfig) ConnectionManager.getInstance().findConnection(UUID.fromString(uuidStr)));
            }
        }
    }

    /**
     * Only the first selected tree item counts, and only when its data is a CollectionTarget.
     * Database or connection nodes and collections without a row leave the table selection
     * unchanged.
     */
    private void selectComparisonFor(final TreeSide side) {
        Tree tree = side == TreeSide.SourceTree ? sourceTree.getTree() : targetTree.getTree();
        TreeItem[] selected = tree.getSelection();

        if (ArrayUtils.isEmpty(selected)) {
            return;
        }

        var selection = selected[0].getData();

        if (!(selection instanceof CollectionTarget)) {
            return;
        }

        final TreeDiffRow row = side == TreeSide.SourceTree
                ? comparisonSet.getSet().findSourceRow((CollectionTarget) selected[0].getData())
                : comparisonSet.getSet().findTargetRow((CollectionTarget) selected[0].getData());

        if (row == null) {
            return;
        }

        // The second argument reveals the row, scrolling the table if needed.
        comparisonViewer.setSelection(new StructuredSelection(row), true);
    }

    /**
     * Same lookup as selectComparisonFor, but a matching row opens the configure dialog instead of
     * selecting it.
     */
    private void openComparisonFor(final TreeSide side) {
        TreeItem[] selected = (side == TreeSide.SourceTree ? sourceTree : targetTree).getTree().getSelection();

        if (ArrayUtils.isEmpty(selected)) {
            return;
        }

        var selection = selected[0].getData();

        if (!(selection instanceof CollectionTarget)) {
            return;
        }

        TreeDiffRow row = side == TreeSide.SourceTree
                ? comparisonSet.getSet().findSourceRow((CollectionTarget) selected[0].getData())
                : comparisonSet.getSet().findTargetRow((CollectionTarget) selected[0].getData());

        if (row == null) {
            return;
        }

        openConfigure(row);
    }

    /**
     * Each connection this tab opened is handed back to the manager when the composite is
     * disposed.
     */
    @SuppressWarnings("unchecked")
    private void onDispose(DisposeEvent event) {
        for (Connection source : (List<Connection>) sourceConnections) {
            ConnectionManager.getInstance().release(source);
        }

        for (Connection target : (List<Connection>) targetConnections) {
            ConnectionManager.getInstance().release(target);
        }
    }

    private void onDragStart(DragSourceEvent event) {
        StructuredSelection selection = (StructuredSelection) sourceTree.getSelection();

        LocalSelectionTransfer.getTransfer().setSelection(selection);

        if (!selection.isEmpty()) {
            boolean canDrag = false;
            Object selected = selection.getFirstElement();

            if (selected instanceof ContainerNode) {
                var node = (ContainerNode) selected;
                canDrag = !comparisonSet.getSet().canDragDatabase(node);
            } else if (selected instanceof CollectionTarget) {
                var node = (CollectionTarget) selected;
                canDrag = !comparisonSet.getSet().canDragCollection(node);
            }

            if (canDrag) {
                sourceTree.expandToLevel(selected, 3);
            } else {
                event.doit = false;
                sourceTree.setSelection(null);
            }
        }
    }

    /**
     * Returns the ConnectionTab data of the source tree's current selection. It returns an empty
     * list when the tree is already disposed, and items carrying other data are dropped.
     * ComparisonDragSource receives this as its supplier.
     */
    @SuppressWarnings("unchecked")
    public List selectedItems() {
        var tree = sourceTree.getTree();

        if (tree.isDisposed()) {
            return new ArrayList();
        }

        TreeItem[] selected = tree.getSelection();

        if (selected == null) {
            return new ArrayList();
        }

        List items = new ArrayList<>();

        for (TreeItem item : selected) {
            Object data = item.getData();

            if (data instanceof ConnectionTab) {
                items.add((ConnectionTab) data);
            }
        }

        return items;
    }

    @SuppressWarnings("all")
    boolean canDrop(Object item, int operation, TransferData type) {
        boolean canDrop = false;

        if (DragDataStore.hasData(DragDataStore.CONNECTIONS)) {
            canDrop = true;
        } else if (DragDataStore.hasData(DragDataStore.TREE_NODES)) {
            ConnectionTab selected = (ConnectionTab) selectedItems().get(0);

            if (selected instanceof ContainerNode && item instanceof ContainerNode) {
                canDrop = !comparisonSet.getSet().canDropDatabase((ContainerNode) selected, (ContainerNode) item);
            } else if (selected instanceof CollectionTarget && item instanceof CollectionTarget) {
                canDrop = !comparisonSet.getSet().canDragCollection((CollectionTarget) item);
            }
        }

        return canDrop;
    }

    @SuppressWarnings({"UnusedReturnValue", "unchecked"})
    final boolean performDrop(Object item) {
        boolean refreshOverlay = false;

        if (DragDataStore.hasData(DragDataStore.CONNECTIONS)) {
            Object data = DragDataStore.getData(DragDataStore.CONNECTIONS);

            if (data instanceof List) {
                onConnectionsDropped(false, (List) data);

                return true;
            }
        } else if (DragDataStore.hasData(DragDataStore.TREE_NODES)) {
            Object data = DragDataStore.getData(DragDataStore.TREE_NODES);

            if (data instanceof List) {
                List selections = (List) data;

                if (selections.isEmpty()) {
                    return false;
                }

                ConnectionTab selected = (ConnectionTab) selections.get(0);

                // Tree items are looked up by data in both trees, because connectItems works on
                // TreeItems rather than model nodes.
                if (item != null) {
                    TreeItem selectedItem = ColumnResizeListener
                            .findItem(sourceTree.getTree().getItems(), selected);

                    if (selectedItem != null) {
                        TreeItem targetItem = ColumnResizeListener.findItem(targetTree.getTree().getItems(), item);

                        if (targetItem != null) {
                            boolean sourceIsContainer = selectedItem.getData() instanceof ContainerNode;
                            boolean sourceIsCollection = selectedItem.getData() instanceof CollectionTarget;
                            boolean targetIsContainer = targetItem.getData() instanceof ContainerNode;
                            boolean targetIsCollection = targetItem.getData() instanceof CollectionTarget;

                            // A database-onto-database drop pairs every source collection with
                            // each target collection of the same name. For example, source a, b, c
                            // and target b, c, d yield two rows, b to b and c to c. refreshOverlay
                            // becomes true even when no name matches.
                            if (sourceIsContainer && targetIsContainer) {
                                ContainerNode srcDb = (ContainerNode) selectedItem.getData();
                                ContainerNode dstDb = (ContainerNode) targetItem.getData();
                                List srcCollections = srcDb.getCollectionsGroup().getChildren();
                                List dstCollections = dstDb.getCollectionsGroup().getChildren();

                                for (CollectionTarget srcCollection : (List<CollectionTarget>) srcCollections) {
                                    for (CollectionTarget dstCollection : (List<CollectionTarget>) dstCollections) {
                                        if (Objects.equals(srcCollection.getName(), dstCollection.getName())) {
                                            TreeItem srcTreeItem = ColumnResizeListener
                                                    .findItem(sourceTree.getTree().getItems(), srcCollection);

                                            if (srcTreeItem != null) {
                                                TreeItem dstTreeItem = ColumnResizeListener
                                                        .findItem(targetTree.getTree().getItems(), dstCollection);

                                                if (dstTreeItem != null) {
                                                    comparisonSet.getSet().connectItems(srcTreeItem, dstTreeItem);
                                                    // The table is refreshed after each connected pair
                                                    // rather than once after the loop.
                                                    comparisonSet.getSet().refreshTable(comparisonViewer);
                                                }
                                            }
                                        }
                                    }
                                }

                                refreshOverlay = true;
                            } else if (sourceIsCollection && targetIsCollection) {
                                comparisonSet.getSet().connectItems(selectedItem, targetItem);
                                comparisonSet.getSet().refreshTable(comparisonViewer);
                                refreshOverlay = true;
                            }
                        }
                    }
                }

                if (refreshOverlay) {
                    // The hint is only meaningful before the first pair exists, so it is removed
                    // on the first successful drop.
                    if (!hintLabel.isDisposed()) {
                        hintLabel.dispose();
                    }

                    overlayComposite.redraw();
                }
            }
        }

        if (refreshOverlay) {
            // Clearing the source selection and marking the tab unsaved happen only for drops that
            // attempted a pairing.
            sourceTree.setSelection(null);
            markUnsaved();
        }

        return refreshOverlay;
    }

    @SuppressWarnings("unchecked")
    public void paintConnectors(PaintEvent event) {
        Set sourceTreeItems = new HashSet();
        Set sourceTreeItems2 = new HashSet();
        Set sourceTreeItems3 = new HashSet();
        Set targetTreeItems = new HashSet();
        Set targetTreeItems2 = new HashSet();
        Set targetTreeItems3 = new HashSet();
        Map itemColor = new HashMap();

        for (TreeDiffRow row : (List<TreeDiffRow>) comparisonSet.getSet().getComparisons()) {

            TreeItem sourceItem = row.getSourceItem();

            // A row whose source item is disposed or missing is skipped entirely. A row whose
            // target item is unusable still has its source side recorded before the continue
            // below.
            if (!SwtUtils.isUsable(sourceItem)) {
                continue;
            }

            TreeItem sourceLevel1 = null;
            TreeItem sourceLevel2 = null;
            TreeItem sourceLevel3 = null;

            if (SwtUtils.isUsable(sourceItem.getParentItem())) {
                sourceLevel1 = sourceItem.getParentItem();

                if (SwtUtils.isUsable(sourceLevel1.getParentItem())) {
                    sourceLevel2 = sourceLevel1.getParentItem();

                    if (SwtUtils.isUsable(sourceLevel2.getParentItem())) {
                        sourceLevel3 = sourceLevel2.getParentItem();
                    }
                }
            }

            // An item can land in more than one set. If both its parent and its grandparent are
            // collapsed, it is in the first and second sets, and later checks prefer the higher
            // level.
            if (sourceLevel1 != null && !sourceLevel1.getExpanded()) {
                sourceTreeItems.add(sourceItem);
                itemColor.put(sourceItem, row.getColor());
            }
            if (sourceLevel2 != null && !sourceLevel2.getExpanded()) {
                sourceTreeItems2.add(sourceItem);
                itemColor.put(sourceItem, row.getColor());
            }
            if (sourceLevel3 != null && !sourceLevel3.getExpanded()) {
                sourceTreeItems3.add(sourceItem);
                itemColor.put(sourceItem, row.getColor());
            }

            TreeItem targetItem = row.getTargetItem();
            if (!SwtUtils.isUsable(targetItem)) {
                continue;
            }

            TreeItem targetLevel1 = null;
            TreeItem targetLevel2 = null;
            TreeItem targetLevel3 = null;

            if (SwtUtils.isUsable(targetItem.getParentItem())) {
                targetLevel1 = targetItem.getParentItem();

                if (SwtUtils.isUsable(targetLevel1.getParentItem())) {
                    targetLevel2 = targetLevel1.getParentItem();

                    if (SwtUtils.isUsable(targetLevel2.getParentItem())) {
                        targetLevel3 = targetLevel2.getParentItem();
                    }
                }
            }

            if (targetLevel1 != null && !targetLevel1.getExpanded()) {
                targetTreeItems.add(targetItem);
                itemColor.put(targetItem, row.getColor());
            }
            if (targetLevel2 != null && !targetLevel2.getExpanded()) {
                targetTreeItems2.add(targetItem);
                itemColor.put(targetItem, row.getColor());
            }
            if (targetLevel3 != null && !targetLevel3.getExpanded()) {
                targetTreeItems3.add(targetItem);
                itemColor.put(targetItem, row.getColor());
            }
        }

        // Gradient maps are only built for non-empty sets, so they stay null otherwise. Each color
        // branch below reads a map whose set is guaranteed non-empty by the boolean it tests.
        Map sourceGrandParentCollapsed = null;
        Map sourceParentCollapsed = null;
        Map sourceItemCollapsed = null;

        if (!sourceTreeItems3.isEmpty()) {
            sourceGrandParentCollapsed = depthThreeGradients(sourceTreeItems3, itemColor, getDisplay());
        }

        if (!sourceTreeItems2.isEmpty()) {
            sourceParentCollapsed = depthTwoGradients(sourceTreeItems2, itemColor, getDisplay());
        }

        if (!sourceTreeItems.isEmpty()) {
            sourceItemCollapsed = depthOneGradients(sourceTreeItems, itemColor, getDisplay());
        }

        // The target side has no depth-three map. A line whose target end is collapsed at that
        // depth takes its color from a source-side map, from targetParentCollapsed or from the row
        // color, depending on the branch.
        Map targetParentCollapsed = null;
        Map targetItemCollapsed = null;

        if (!targetTreeItems2.isEmpty()) {
            targetParentCollapsed = depthTwoGradients(targetTreeItems2, itemColor, getDisplay());
        }
        if (!targetTreeItems.isEmpty()) {
            targetItemCollapsed = depthOneGradients(targetTreeItems, itemColor, getDisplay());
        }

        for (TreeDiffRow row : (List<TreeDiffRow>) comparisonSet.getSet().getComparisons()) {
            TreeItem sourceItem = row.getSourceItem();
            TreeItem targetItem = row.getTargetItem();

            if (SwtUtils.isUsable(sourceItem) && SwtUtils.isUsable(targetItem)) {
                /* Which ancestor level of each end is collapsed */
                boolean sourceCollapsedDb = sourceTreeItems.contains(sourceItem);
                boolean targetCollapsedDb = targetTreeItems.contains(targetItem);
                boolean sourceCollapsedConnection = sourceTreeItems2.contains(sourceItem);
                boolean targetCollapsedConnection = targetTreeItems2.contains(targetItem);
                boolean sourceCollapsedProject = sourceTreeItems3.contains(sourceItem);
                boolean targetCollapsedProject = targetTreeItems3.contains(targetItem);

                TreeItem sourceCollectionTarget = sourceItem.getParentItem();
                TreeItem sourceDbTarget = sourceCollectionTarget.getParentItem();
                TreeItem sourceConnectionTarget = sourceDbTarget.getParentItem();

                TreeItem targetCollectionTarget = targetItem.getParentItem();
                TreeItem targetDbTarget = targetCollectionTarget.getParentItem();
                TreeItem targetConnectionTarget = targetDbTarget.getParentItem();

                // The anchor is the highest collapsed ancestor: the root first, then the next
                // level, then the parent, else the item itself. A line therefore ends on the row
                // that is actually visible.
                Rectangle sourceBounds = sourceCollapsedProject ? sourceConnectionTarget.getBounds()
                        : sourceCollapsedConnection ? sourceDbTarget.getBounds()
                        : sourceCollapsedDb ? sourceCollectionTarget.getBounds() : sourceItem.getBounds();
                Rectangle targetBounds = targetCollapsedProject ? targetConnectionTarget.getBounds()
                        : targetCollapsedConnection ? targetDbTarget.getBounds()
                        : targetCollapsedDb ? targetCollectionTarget.getBounds() : targetItem.getBounds();

                Rectangle sourceRect = sourceContainer.getParent().getBounds();
                Rectangle targetRect = targetContainer.getParent().getBounds();

                // X positions come from the right edge of the source pane and the left edge of the
                // target pane. Y comes from the middle of the anchor row. Both are mapped through
                // display coordinates into overlay coordinates, so the panes' differing origins
                // cancel out.
                Point d1 = splitter.toDisplay(sourceRect.x - 2, sourceRect.y);
                Point d2 = splitter.toDisplay(targetRect.x, targetRect.y);

                // For example, anchor bounds with y 40 and height 20 give a line end at y 50 in
                // tree coordinates, before the mapping into the overlay.
                int sY = sourceBounds.y + sourceBounds.height / 2;
                int tY = targetBounds.y + targetBounds.height / 2;
                Point d3 = sourceTree.getTree().toDisplay(0, sY);
                Point d4 = targetTree.getTree().toDisplay(0, tY);

                Point d5 = overlayComposite.toControl(d1.x + sourceRect.width, d3.y);
                Point d6 = overlayComposite.toControl(d2.x, d4.y);

                event.gc.setAntialias(SWT.ON);
                event.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));
                // A wider gray line is drawn first and the 3-pixel colored line on top of it,
                // which leaves a one-pixel gray edge on each side.
                event.gc.setLineWidth(5);
                event.gc.drawLine(d5.x, d5.y, d6.x, d6.y);

                /* Bind the color of the line to the parent item's color and default to the row color */
                if (sourceCollapsedProject && targetCollapsedProject) {
                    event.gc.setForeground((Color) sourceGrandParentCollapsed.get(sourceConnectionTarget));
                } else if (sourceCollapsedConnection && targetCollapsedProject) {
                    event.gc.setForeground((Color) sourceParentCollapsed.get(sourceDbTarget));
                } else if (sourceCollapsedProject && targetCollapsedConnection) {
                    event.gc.setForeground((Color) targetParentCollapsed.get(targetDbTarget));
                } else if (sourceCollapsedConnection && targetCollapsedConnection) {
                    event.gc.setForeground((Color) sourceParentCollapsed.get(sourceDbTarget));
                } else if (sourceCollapsedProject && targetCollapsedDb) {
                    event.gc.setForeground((Color) targetItemCollapsed.get(targetCollectionTarget));
                } else if (sourceCollapsedConnection && targetCollapsedDb) {
                    event.gc.setForeground((Color) targetItemCollapsed.get(targetCollectionTarget));
                } else if (sourceCollapsedDb && targetCollapsedProject) {
                    event.gc.setForeground((Color) sourceItemCollapsed.get(sourceCollectionTarget));
                } else if (sourceCollapsedDb && targetCollapsedConnection) {
                    event.gc.setForeground((Color) sourceItemCollapsed.get(sourceCollectionTarget));
                } else if (sourceCollapsedDb && targetCollapsedDb) {
                    event.gc.setForeground((Color) sourceItemCollapsed.get(sourceCollectionTarget));
                } else {
                    event.gc.setForeground(row.getColor());
                }
                event.gc.setLineWidth(3);
                event.gc.drawLine(d5.x, d5.y, d6.x, d6.y);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Map depthThreeGradients(Set sourceTreeItems, Map itemColor, Device color) {
        final Map sourceTreeItem3 = new HashMap<>();
        for (TreeItem item : (Set<TreeItem>) sourceTreeItems) {
            // Every item in this set was added because a usable ancestor exists at this depth, so
            // the triple getParentItem chain reaches it.
            TreeItem parentItem = item.getParentItem().getParentItem().getParentItem();

            List gradients = (List) sourceTreeItem3.get(parentItem);

            if (gradients == null) {
                gradients = new ArrayList();
                sourceTreeItem3.put(parentItem, gradients);
            }

            gradients.add(item);
        }

        Map colors = new HashMap<>();

        for (Object o : sourceTreeItem3.entrySet()) {
            Map.Entry entry = (Map.Entry) o;

            TreeItem chItem = (TreeItem) entry.getKey();
            List chItems = (List) entry.getValue();
            List gradientsArr = new ArrayList();

            for (Object value : chItems) {
                TreeItem tItem = (TreeItem) value;

                if (itemColor.containsKey(tItem)) {
                    gradientsArr.add(itemColor.get(tItem));
                }
            }

            colors.put(chItem, PromptContentFactory.createGradient(color, gradientsArr));
        }

        return colors;
    }

    @SuppressWarnings("unchecked")
    private Map depthTwoGradients(Set sourceTreeItems2, Map itemColor, Device color) {

        /* Local source parent item tracking */
        final Map sourceTreeItem2 = new HashMap();

        for (TreeItem item : (Set<TreeItem>) sourceTreeItems2) {
            TreeItem parentItem = item.getParentItem().getParentItem();
            List gradients = (List) sourceTreeItem2.get(parentItem);

            if (gradients == null) {
                gradients = new ArrayList();
                sourceTreeItem2.put(parentItem, gradients);
            }

            gradients.add(item);
        }

        Map item2Color = new HashMap<>();

        for (Object o : sourceTreeItem2.entrySet()) {
            Map.Entry entry = (Map.Entry) o;

            TreeItem treeItem = (TreeItem) entry.getKey();
            List gradients = (List) entry.getValue();
            List sItem2Gradients = new ArrayList();

            for (Object value : gradients) {
                TreeItem item = (TreeItem) value;
                if (itemColor.containsKey(item)) {
                    sItem2Gradients.add(itemColor.get(item));
                }
            }

            item2Color.put(treeItem, PromptContentFactory.createGradient(color, sItem2Gradients));
        }

        return item2Color;
    }

    @SuppressWarnings("unchecked")
    private Map depthOneGradients(Set sourceTreeItems3, Map itemColor, Device color) {

        /* Local source parent item tracking */
        final Map sourceTreeItem = new HashMap();

        for (TreeItem item : (Set<TreeItem>) sourceTreeItems3) {
            TreeItem parentItem = item.getParentItem();
            List gradients = (List) sourceTreeItem.get(parentItem);

            if (gradients == null) {
                gradients = new ArrayList();
                sourceTreeItem.put(parentItem, gradients);
            }

            gradients.add(item);
        }

        Map item3Color = new HashMap<>();

        for (Object o : sourceTreeItem.entrySet()) {
            Map.Entry entry = (Map.Entry) o;

            TreeItem treeItem = (TreeItem) entry.getKey();
            List gradients = new ArrayList();

            for (Object value : (List) entry.getValue()) {
                TreeItem item = (TreeItem) value;

                if (itemColor.containsKey(item)) {
                    gradients.add(itemColor.get(item));
                }
            }

            item3Color.put(treeItem, PromptContentFactory.createGradient(color, gradients));
        }

        return item3Color;
    }

    /**
     * The menu is rebuilt from scratch on each call, so stale items are disposed first. Items are
     * only added when the first selected element is a CollectionTarget. Both items stay disabled
     * when that collection has no row, and Configure is the default item.
     */
    void buildContextMenu(final TreeSide side) {
        boolean isSource = side == TreeSide.SourceTree;
        Menu popupMenu = isSource ? sourceMenu : targetMenu;
        TreeViewer viewer = isSource ? sourceTree : targetTree;

        for (MenuItem item : popupMenu.getItems()) {
            item.dispose();
        }

        ISelection selection = viewer.getSelection();

        if (selection.isEmpty()) {
            return;
        }

        if (!(selection instanceof IStructuredSelection)) {
            return;
        }

        var selected = ((IStructuredSelection) selection).getFirstElement();

        if (!(selected instanceof CollectionTarget)) {
            return;
        }

        var target = (CollectionTarget) selected;
        var row = isSource ? comparisonSet.getSet().findSourceRow(target) : comparisonSet.getSet().findTargetRow(target);
        var configure = new AcceleratorWidget(popupMenu, SWT.NONE);
        configure.setText("&Configure...");
        configure.setEnabled(row != null);
        configure.addSelectionListener(new ConfigureListener(this, row));
        new MenuItem(popupMenu, SWT.SEPARATOR);
        var remove = new AcceleratorWidget(popupMenu, SWT.NONE);
        remove.setText("R&emove from comparison list");
        remove.setEnabled(row != null);
        // The remove item's listener receives the row found above, or null when the collection has
        // no row, in which case the item is disabled.
        remove.addSelectionListener(new DocumentsViewHost(this, row));
        popupMenu.setDefaultItem(configure);
    }

    /**
     * The asterisk is appended only on the first edit, guarded by the flag, so "Compare 1" becomes
     * "Compare 1*" once. refreshViews runs on every call unless the tab item is already disposed.
     */
    private void markUnsaved() {
        if (!unsavedChanges) {
            unsavedChanges = true;
            ClosableTab tab = tabHolder.getTab();

            if (SwtUtils.isDisposed(tab)) {
                return;
            }

            tab.setText(tab.getText() + "*");
        }

        refreshViews();
    }

    @Override
    public void onEdited() {
        markUnsaved();
    }

    /**
     * LogCallback receives progress for this tab. The returned future yields the opened
     * Connection.
     */
    private ListenableFuture connectForEdit(ConnectionConfig config) {
        return ConnectionManager.getInstance().connect(config, ConnectionOperation.CONNECT_EDIT_TASK,
                new LogCallback(this));
    }

    /**
     * Connects with a no-op fallback, so a failed connect simply produces no node.
     */
    private void connectThen(ConnectionConfig connection, Consumer consumer) {
        connectAsync(connection, consumer, () -> {
        });
    }

    /**
     * The whole connect runs on a fresh single-thread executor, so the blocking promise.get never
     * holds the UI thread. The consumer runs on the UI thread with a non-null connection. The
     * fallback runs on the UI thread on a null result or on any exception. Callers that count
     * latches pass the latch's countDown as the fallback, so a failure still counts.
     */
    private void connectAsync(ConnectionConfig config, Consumer consumer, Runnable task) {
        runAsync(this, () -> {
            ExecutorService executor = Executors.newSingleThreadExecutor();

            executor.submit(() -> {
                try {
                    ListenableFuture promise;

                    // A RuntimeException thrown by the connect call itself gets one retry after
                    // 200 ms. A second failure falls through to the outer catch and the fallback.
                    try {
                        promise = connectForEdit(config);
                    } catch (RuntimeException e) {
                        Logger.error(e, "Connecting the Compare/Sync panel failed, trying once more");
                        Thread.sleep(200);
                        promise = connectForEdit(config);
                    }

                    Connection connection = (Connection) promise.get();

                    runAsync(this, () -> {
                        if (connection == null) {
                            task.run();
                        } else {
                            consumer.accept(connection);
                        }
                    });
                } catch (Exception e) {
                    Logger.error(e, "Connecting the Compare/Sync panel failed");
                    runAsync(this, task::run);
                }
            });

            // shutdown lets the already submitted task finish, after which the executor's thread
            // ends.
            executor.shutdown();
        });
    }

    @SuppressWarnings("unchecked")
    private void buildHeader(Composite parent, DataCompareTask task) {
        Composite headerSection = new Composite(parent, SWT.NONE);

        headerSection.setLayoutData(GridDataBuilder.builder().grab(true, false).build());

        headerSection.setLayout(GridLayoutBuilder.marginBuilder().margins(8, 5).build());

        // A missing task, as happens when the registry lookup fails during restore, leaves id,
        // name and parent id null.
        UUID taskId = task != null ? task.getId() : null;
        String taskName = task != null ? task.getName() : null;
        UUID groupId = task != null ? task.getGroupId() : null;

        taskPanel = new TaskEditorBuilder().withId(taskId).withName(taskName).withParentId(groupId)
                .withType(FeatureGate.DCS).withValidator(this::validate).withShell(getShell())
                .withFactory((name, allowBlanks) -> {
                    // Before building a task, the ids of the currently open connections are
                    // written into the set. The task then carries the copy returned by
                    // comparisonSet.copy().
                    List sourceIds = new ArrayList();

                    for (Connection connection : (List<Connection>) sourceConnections) {
                        sourceIds.add(connection.getId());
                    }

                    comparisonSet.getSet().setSourceIds(sourceIds);

                    List targetIds = new ArrayList();

                    for (Connection connection : (List<Connection>) targetConnections) {
                        targetIds.add(connection.getId());
                    }

                    comparisonSet.getSet().setTargetIds(targetIds);

                    return new DataCompareTask(name, (ComparisonSet) comparisonSet.copy());
                })
                .onSaved(savedTask -> {
                    // After a save the tab title becomes the task name, which also drops any
                    // asterisk, the dirty flag is cleared and the tab is re-registered under the
                    // saved task's id.
                    ClosableTab closableTab = tabHolder.getTab();

                    if (!SwtUtils.isDisposed(closableTab)) {
                        closableTab.setText(savedTask.getName());
                    }

                    unsavedChanges = false;

                    DataTabManager.getInstance().registerTab(this, savedTask.getId());

                    refreshViews();
                }).onSave(() -> {
                    if (!AppRuntime.promptForFeature(getShell(), Feature.COMPARE_AND_SYNC)) {
                        return;
                    }

                    // A missing set or row list counts as zero comparisons.
                    int comparisonsCount = comparisonSet.getSet() != null && comparisonSet.getSet().getComparisons() != null ?
                            comparisonSet.getSet().getComparisons().size() : 0;
                    boolean proceed = false;
                    String preference = "ComparisonTab_many_comparisons_at_once_warning";

                    // Above 20 rows, and only while the user has not stored an answer for this
                    // preference (a negative remembered value), a warning dialog decides and
                    // button index 0 means proceed. In every other case the limit check decides.
                    // For example, 25 rows with no stored answer show the dialog, and 25 rows with
                    // a stored answer go to checkLimit.
                    if (comparisonsCount > 20 && AppSettings.getInstance().getStore().getRemembered(preference) < 0) {
                        proceed = MessageDialogs.showRememberableDialog(getShell(),
                                "High number of comparisons",
                                "You're about to compare " + comparisonsCount
                                        + " collection pairs at once."
                                        + " That many comparisons could cause " + AppRuntime.getProductName()
                                        + " to run out of memory if the collections"
                                        + " are very large and/or your computer has a limited amount of RAM."
                                        + "\n\n"
                                        + "Do you want to proceed anyway?",
                                3,
                                preference,
                                new String[]{"Yes, run comparisons", IDialogConstants.CANCEL_LABEL}, 0, 1) == 0;
                    } else {
                        proceed = FreeImporterGate.checkLimit(getShell(), comparisonsCount, ExecutionType.JOB_EXECUTION);
                    }

                    if (proceed) {
                        ProgressHost progressHost = ProgressHost.forShell(getShell());
                        // The run receives the live connection lists and the current set, not
                        // copies.
                        comparisonTask.start(sourceConnections, targetConnections, comparisonSet.getSet(), progressHost);
                    }
                })
                .isDirtyWhen(() -> unsavedChanges).withTab(tabHolder).canCloseWith(this::canClose)
                .onConnect(this::addConnection).build();

        List entries = new ArrayList<>();
        // The Connect toolbar entry forwards to the task panel. The context menu gets a supplier
        // so it always reads the current comparisonSet after a reset.
        entries.add(new MenuEntry("Connect", IconRegistry.get(IconKey.Connect),
                (Consumer) (Consumer<SelectionEvent>) event -> taskPanel.connect()));
        entries.add(new MenuEntry());

        new ToolbarBuilder().begin().withContextMenu(
                HeaderMenuFactory.create(this, taskPanel, () -> this.comparisonSet)
        ).withLayout().withEntries(entries).build(headerSection, SWT.NONE, taskPanel);
    }

    @SuppressWarnings("unchecked")
    private void addConnection() {
        Connection connection = AppWindow.getInstance().getMongoApp().selectConnection(true);

        if (connection == null) {
            return;
        }

        boolean selectedSource = false;
        boolean selectedTarget = false;

        /* Check if already have this connection */
        for (Connection localConnection : (List<Connection>) sourceConnections) {
            if (localConnection.getId().equals(connection.getId())) {
                selectedSource = true;
                break;
            }
        }

        for (Connection localConnection : (List<Connection>) targetConnections) {
            if (localConnection.getId().equals(connection.getId())) {
                selectedTarget = true;
                break;
            }
        }

        if (selectedSource && selectedTarget) {
            runSync(() -> MessageDialog.openError(getShell(),
                    "Connection already exists", "Could not add the selected connection"
                            + " to the connections list, as it already exists."));

            connection.close();

            return;
        }

        /* One count for each side that still needs the connection */
        CountDownLatch latch = new CountDownLatch((selectedSource ? 0 : 1) + (selectedTarget ? 0 : 1));
        ConnectionConfig config = connection.getConfig();

        if (!selectedSource) {
            // Each side connects on its own through connectAsync, so source and target get separate
            // Connection objects from the same config.
            new NamedThread(() -> connectAsync(config, (Consumer<Connection>) conn -> {
                // This consumer runs on the UI thread, so the list append and the node creation
                // happen there. The latch is released only after the node exists, so the waiter
                // sees it.
                sourceConnections.add(conn);

                runAsync(this, () -> {
                    addConnectionNode(conn, true);
                    latch.countDown();
                });
            }, latch::countDown), "ComparisonTab::connectToNewSourceNode").start();
        }

        if (!selectedTarget) {
            new NamedThread(() -> connectAsync(config, (Consumer<Connection>) conn -> {
                targetConnections.add(conn);

                runAsync(this, () -> {
                    addConnectionNode(conn, false);
                    latch.countDown();
                });
            }, latch::countDown), "ComparisonTab::connectToNewTargetNode").start();
        }

        // Waits until each missing side has connected or failed. Then, if rows exist, it
        // re-expands their collections with two counts per row, one per end, and finally rebinds
        // the viewers and repaints.
        new NamedThread(() -> {
            try {
                latch.await();
                runAsync(this, this::refreshViews);

                int comparisonsCount = comparisonSet.getSet().getComparisons().size();

                if (comparisonsCount > 0) {
                    CountDownLatch latch2 = new CountDownLatch(comparisonsCount * 2);
                    restoreComparisons(latch2);
                    latch2.await();

                    runAsync(this, () -> {
                        comparisonSet.getSet().restoreViewers(sourceTree, targetTree,
                                comparisonViewer, overlayComposite);
                        overlayComposite.redraw();
                        refreshViews();
                    });
                }
            } catch (InterruptedException e) {
                Logger.debug(e, "ComparisonTab::restoreComparisonsNewNode");
            }
        }, "ComparisonTab::restoreComparisonsNewNode").start();
    }

    /**
     * topPanel has three columns. The first row holds the source label, an empty spacer and the
     * target label. The second row is filled in creation order by the source pane, the overlay and
     * the target pane, so reordering these calls moves the columns.
     */
    private void buildPanes(Composite splitter, boolean deserialized, ConnectionConfig connection,
                            ConnectionTab node) {
        topPanel = new Composite(splitter, SWT.NONE);
        topPanel.addFocusListener(focusListener);
        topPanel.setLayout(GridLayoutBuilder.marginBuilder().columns(3)
                .spacing(0, LayoutConstants.getSpacing().x).padding(8, 8, 5, 0).build());
        topPanel.setLayoutData(GridDataBuilder.builder().grab(true, false).build());

        Label sourceLabel = new Label(topPanel, SWT.NONE);
        sourceLabel.setText("Source connection(s):");
        sourceLabel.setLayoutData(GridDataBuilder.builder().grab(true, false).build());

        /* Spacer */
        new Label(topPanel, SWT.NONE);

        Label targetLabel = new Label(topPanel, SWT.NONE);
        targetLabel.setText("Target connection(s):");
        targetLabel.setLayoutData(GridDataBuilder.builder().grab(true, false).build());

        buildSourcePane(deserialized, connection, node);

        overlayComposite = new Composite(topPanel, SWT.DOUBLE_BUFFERED);

        // The overlay column gets a width hint of 180, and the source and target panes are the
        // columns that grab the extra width.
        overlayComposite.setLayoutData(GridDataBuilder.builder().hint(180, -1).build());

        overlayComposite.setLayout(GridLayoutBuilder.marginBuilder().build());

        hintLabel = new Label(overlayComposite, SWT.CENTER | SWT.WRAP);

        hintLabel.setLayoutData(GridDataBuilder.builder().grab(true, true).align(SWT.CENTER, SWT.CENTER).build());

        hintLabel.setText("\u2192\nDrag and drop source collection onto target collection to add to the comparison\n\n"
                + "Once added, right click the collection on either side or on the row below to edit");

        buildTargetPane(deserialized, connection);
    }

    /**
     * The target pane stacks a connect placeholder over the tree container. Connection lists
     * dropped anywhere on the panel are added to the target side.
     */
    private void buildTargetPane(boolean deserialized, ConnectionConfig connection) {
        Composite targetPanel = new Composite(topPanel, SWT.NONE);
        targetPanel.setLayoutData(GridLayoutBuilder.spacingBuilder().margins(0, 0).build());
        targetPanel.setLayoutData(GridDataBuilder.builder().grab(true, true).build());
        targetStack = new StackLayout();
        targetPanel.setLayout(targetStack);

        targetStack.topControl = buildDropArea(targetPanel, false);

        targetContainer = new Composite(targetPanel, SWT.NONE);
        targetContainer.setLayout(GridLayoutBuilder.spacingBuilder().margins(0, 0).build());
        targetContainer.setLayoutData(GridDataBuilder.builder().grab(true, true).build());

        DropTarget targetDropTarget = new DropTarget(targetPanel, DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY);
        targetDropTarget.setTransfer(new Transfer[]{TextTransfer.getInstance()});

        targetDropTarget.addDropListener(new ListDropHandler(targetPanel,
                (Consumer) data -> onConnectionsDropped(false, (List) data)));

        Tree targetTreeWidget = WidgetFactory2.treeFactory.create(targetContainer);
        targetTreeWidget.setLinesVisible(false);

        // With an owner-drawn theme, the factory's first EraseItem listener is replaced by the
        // themed one. Otherwise the plain listener is added next to whatever is already there.
        if (Theme2.renderer.isOwnerDrawn()) {
            targetTreeWidget.removeListener(SWT.EraseItem, targetTreeWidget.getListeners(SWT.EraseItem)[0]);
            targetTreeWidget.addListener(SWT.EraseItem, new ThemedPaintListener(this));
        } else {
            targetTreeWidget.addListener(SWT.EraseItem, new PlainPaintListener(this));
        }

        targetTree = new DataTreeViewer(targetTreeWidget);
        targetTree.getTree().setLayoutData(GridDataBuilder.builder().grab(true, true).build());
        TreeContentProvider provider = new TreeContentProvider(targetTree);
        targetTree.setContentProvider(provider);
        targetTree.setLabelProvider(new DelegatingStyledCellLabelProvider(new TreeLabelProvider()));
        // New roots open two levels deep on their own.
        targetTree.setAutoExpandLevel(2);

        // A freshly opened tab connects the given config here. A restored tab leaves connecting to
        // reset.
        if (!deserialized) {
            connectThen(connection, ((Consumer<Connection>) conn -> {
                targetConnections.add(conn);

                runAsync(this, () -> {
                    ProjectNode node = addConnectionNode(conn, false);

                    if (connection != null && connection.equals(node.getConnection().getConfig())) {
                    }

                    refreshViews();
                });
            }));
        }

        // The node list itself is the input, so appending to targetNodes and refreshing is enough
        // to show a new root.
        targetTree.setInput(targetNodes);
        targetMenu = new Menu(targetTree.getTree());
        targetTree.getTree().setMenu(targetMenu);
        targetTree.getTree().addFocusListener(focusListener);
        attachDoubleClick(targetTree);
    }

    /**
     * Mirrors buildTargetPane for the source side. In addition, once the initial connection node
     * exists, it reveals the node that the caller passed in.
     */
    private void buildSourcePane(boolean deserialized, ConnectionConfig connection, ConnectionTab node) {
        Composite sourcePanel = new Composite(topPanel, SWT.NONE);
        sourcePanel.setLayout(GridLayoutBuilder.spacingBuilder().margins(0, 0).build());
        sourcePanel.setLayoutData(GridDataBuilder.builder().grab(true, true).build());
        sourceStack = new StackLayout();
        sourcePanel.setLayout(sourceStack);
        sourceStack.topControl = buildDropArea(sourcePanel, true);

        sourceContainer = new Composite(sourcePanel, SWT.NONE);
        sourceContainer.addFocusListener(focusListener);
        sourceContainer.setLayout(GridLayoutBuilder.spacingBuilder().margins(0, 0).build());
        sourceContainer.setLayoutData(GridDataBuilder.builder().grab(true, true).build());

        DropTarget sourceDropTarget = new DropTarget(sourcePanel, DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY);
        sourceDropTarget.setTransfer(new Transfer[]{TextTransfer.getInstance()});

        sourceDropTarget.addDropListener(new ListDropHandler(sourcePanel,
                (Consumer) data -> onConnectionsDropped(true, (List) data)));

        Tree sourceTreeWidget = WidgetFactory2.treeFactory.create(sourceContainer);
        sourceTreeWidget.setLinesVisible(false);

        if (Theme2.renderer.isOwnerDrawn()) {
            sourceTreeWidget.removeListener(SWT.EraseItem, sourceTreeWidget.getListeners(SWT.EraseItem)[0]);
            sourceTreeWidget.addListener(SWT.EraseItem, new ResultsPanel2(this));
        } else {
            sourceTreeWidget.addListener(SWT.EraseItem, new SourcePlainPaintListener(this));
        }

        sourceTree = new DataTreeViewer(sourceTreeWidget);
        sourceTree.getTree().setLayoutData(GridDataBuilder.builder().grab(true, true).build());
        TreeContentProvider provider = new TreeContentProvider(sourceTree);
        sourceTree.setContentProvider(provider);
        sourceTree.setLabelProvider(new DelegatingStyledCellLabelProvider(new TreeLabelProvider()));
        sourceTree.setAutoExpandLevel(2);

        if (!deserialized) {
            connectThen(connection, ((Consumer<Connection>) conn -> {
                sourceConnections.add(conn);

                runAsync(this, () -> {
                    ProjectNode connectionNode = addConnectionNode(conn, true);

                    // The reveal only happens when the connected node's config equals the config
                    // the tab was opened with.
                    if (connection != null && connection.equals(connectionNode.getConnection().getConfig())) {
                        revealNode(sourceTree, node, connectionNode);
                    }

                    refreshViews();
                });
            }));
        }

        sourceTree.setInput(sourceNodes);
        sourceMenu = new Menu(sourceTree.getTree());
        sourceTree.getTree().setMenu(sourceMenu);

        sourceTree.getTree().addFocusListener(focusListener);

        attachDoubleClick(sourceTree);
    }

    /**
     * Builds the placeholder that the stack shows before any connection exists. It accepts dropped
     * connection lists for the given side.
     */
    private Composite buildDropArea(Composite parent, boolean isSource) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(GridLayoutBuilder.spacingBuilder().margins(0, 0).build());
        container.setLayoutData(GridDataBuilder.builder().grab(true, true).build());

        PlaceholderPanel dropSection = new PlaceholderPanel(container);

        dropSection.configureContent(
                (Consumer<Composite>) section -> new Label(section, SWT.NONE).setText("Connect to server"));

        DropTarget dropTarget = new DropTarget(dropSection, DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY);
        dropTarget.setTransfer(new Transfer[]{TextTransfer.getInstance()});

        dropTarget.addDropListener(new ListDropHandler(dropSection,
                (Consumer) data -> onConnectionsDropped(isSource, (List) data)));

        return container;
    }

    @SuppressWarnings("unchecked")
    private void onConnectionsDropped(final boolean isSourceConnection, List selections) {
        if (selections.isEmpty()) {
            return;
        }

        ConnectionTab selected = (ConnectionTab) selections.get(0);
        List<ProjectNode> nodes = isSourceConnection ? sourceNodes : targetNodes;
        TreeViewer viewer = isSourceConnection ? sourceTree : targetTree;
        Optional<ProjectNode> match = nodes.stream()
                .filter(conn -> conn.getConnection().getConfig().equals(selected.getConnection().getConfig()))
                .findAny();
        List connections = isSourceConnection ? sourceConnections : targetConnections;

        if (match.isEmpty()) {
            connectThen(selected.getConnection().getConfig(), ((Consumer<Connection>) connection -> {
                connections.add(connection);

                runAsync(viewer, () -> {
                    ProjectNode node = addConnectionNode(connection, isSourceConnection);
                    revealNode(viewer, selected, node);

                    new NamedThread(() -> {
                        try {
                            int comparisonsCount = comparisonSet.getSet().getComparisons().size();
                            // Two counts per row. With zero rows the latch starts at zero, await
                            // returns at once and the viewers are still rebound.
                            CountDownLatch latch = new CountDownLatch(comparisonsCount * 2);
                            restoreComparisons(latch);
                            latch.await();

                            runAsync(this, () -> {
                                comparisonSet.getSet().restoreViewers(sourceTree, targetTree,
                                        comparisonViewer, overlayComposite);
                                overlayComposite.redraw();
                                refreshViews();
                            });
                        } catch (InterruptedException e) {
                            Logger.debug(e, "ComparisonTab::restoreComparisons");
                        }
                    }, "ComparisonTab::restoreComparisons").start();
                });
            }));
        } else {
            revealNode(viewer, selected, match.get());
        }
    }

    @Override
    public EditorHandle getTaskPanel() {
        return taskPanel;
    }

    /**
     * Double-clicking toggles the expansion of the first selected element. The constructor adds a
     * second double-click listener, so a collection with a row is also opened for configuring.
     */
    private void attachDoubleClick(TreeViewer viewer) {
        viewer.getTree().addListener(SWT.MeasureItem, event -> {
        });
        viewer.addDoubleClickListener(event -> {
            IStructuredSelection selection = (IStructuredSelection) event.getSelection();

            if (selection == null || selection.isEmpty()) {
                return;
            }

            Object selected = selection.getFirstElement();

            viewer.setExpandedState(selected, !viewer.getExpandedState(selected));

            // The repaint is queued with runAsync rather than run directly, so it paints after the
            // expansion change has been processed.
            runAsync(overlayComposite, () -> overlayComposite.redraw());
        });
    }

    /**
     * A null connection changes nothing and returns null. Otherwise the root is always appended
     * and the tab always marked unsaved. Widget updates are skipped when the container or overlay
     * is already disposed.
     */
    private ProjectNode addConnectionNode(Connection conn, boolean isSourceConnection) {
        if (conn == null) {
            return null;
        }

        List nodes = isSourceConnection ? sourceNodes : targetNodes;
        TreeViewer viewer = isSourceConnection ? sourceTree : targetTree;
        Composite container = isSourceConnection ? sourceContainer : targetContainer;
        ProjectNode node = ProjectNode.wrap(conn);

        nodes.add(node);

        if (viewer != null && !SwtUtils.isDisposed(container) && !SwtUtils.isDisposed(overlayComposite)) {
            if (isSourceConnection) {
                // Switching the stack's top control has no visible effect until the parent is laid
                // out again, which the lines below do.
                sourceStack.topControl = sourceContainer;
            } else {
                targetStack.topControl = targetContainer;
            }

            viewer.refresh();
            container.getParent().layout();
            overlayComposite.redraw();
        }

        markUnsaved();

        return node;
    }

    /**
     * A null node clears the viewer selection. A database node is found by name and selected. A
     * collection is found through its database, named two parents up, after checkDatabase confirms
     * the database, and only then expanded and selected. Other node types do nothing.
     */
    private void revealNode(TreeViewer viewer, ConnectionTab node, final ProjectNode connNode) {
        if (node == null) {
            viewer.setSelection(StructuredSelection.EMPTY);

            return;
        }

        Connection connection = connNode.getConnection();
        Consumer consumer = (Consumer<Throwable>) Logger::error;

        Consumer finalTask = ((Consumer<ContainerNode>) parent -> {
            if (!(node instanceof CollectionTarget)) {
                return;
            }

            if (!parent.isLoaded()) {
                // Loading is started with an empty callback, and findCollection runs right after
                // without waiting for it.
                parent.load((Consumer) loaded -> {
                });
            }

            CollectionTarget collection = parent.findCollection(node.getName());

            if (collection == null) {
                Logger.warn("Collection: %s could not be found in connection: %s",
                        node.getName(), parent.getName());

                return;
            }

            // runSync is used because this code can run inside a checkDatabase callback off the UI
            // thread. A tree disposed meanwhile is left alone.
            runSync(() -> {
                if (SwtUtils.isDisposed(viewer.getTree())) {
                    return;
                }

                viewer.expandToLevel(collection, 0);
                viewer.setSelection(new StructuredSelection(collection));
            });
        });

        try {
            if (node instanceof ContainerNode) {
                ContainerNode db = connNode.findDatabase(node.getName());

                if (db == null) {
                    Logger.warn(String.format("Database: %s could not be found in connection: %s",
                            node.getName(), connection.getConfig().getDisplayName()));

                    return;
                }

                runSync(() -> {
                    if (SwtUtils.isDisposed(viewer.getTree())) {
                        return;
                    }

                    viewer.expandToLevel(db, 0);
                    viewer.setSelection(new StructuredSelection(db));
                });
            } else if (node instanceof CollectionTarget) {
                String dbName = node.getParent().getParent().getName();
                ContainerNode db = connNode.findDatabase(dbName);

                if (db != null) {
                    connection.checkDatabase(dbName, (Consumer<Throwable>) e -> {
                        if (e != null) {
                            consumer.accept(e);
                        } else {
                            finalTask.accept(db);
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @SuppressWarnings("unchecked")
    private List validate() {
        final List errors = new ArrayList();

        if (sourceConnections.isEmpty()) {
            errors.add("You must specify at least one source connection.");
        }

        for (Connection connection : (List<Connection>) sourceConnections) {
            if (ConnectionManager.getInstance().findConnection(connection.getId()) == null) {
                errors.add("The source connection " + connection.getDisplayName()
                        + " set for this Data Compare & Sync operation"
                        + " is no longer saved in the Connection Manager."
                        + " Please select a valid MongoDB source connection.");
            }
        }

        if (targetConnections.isEmpty()) {
            errors.add("You must specify at least one target connection.");
        }

        for (Connection connection : (List<Connection>) targetConnections) {
            if (ConnectionManager.getInstance().findConnection(connection.getId()) == null) {
                errors.add("The target connection " + connection.getDisplayName()
                        + " set for this Data Compare & Sync operation"
                        + " is no longer saved in the Connection Manager."
                        + " Please select a valid MongoDB target connection.");
            }
        }

        if (comparisonSet.getSet() == null
                || comparisonSet.getSet().getComparisons().isEmpty()) {
            errors.add("You must define at least one comparison.");
        }

        return errors;
    }

    /**
     * Maximizing topPanel hides the table half of the split, and the overview bar takes its place
     * below. layout(true, true) is needed because a change to GridData.exclude only takes effect
     * on the next layout.
     */
    final void showOverview() {
        splitter.setMaximizedControl(topPanel);
        ((GridData) overviewPanel.getLayoutData()).exclude = false;
        overviewPanel.setVisible(true);
        layout(true, true);
    }

    /**
     * Undoes showOverview: both splitter children show again, and the bar leaves the grid.
     */
    final void hideOverview() {
        splitter.setMaximizedControl(null);
        ((GridData) overviewPanel.getLayoutData()).exclude = true;
        overviewPanel.setVisible(false);
        layout(true, true);
    }

    /**
     * A bordered bar with a centered title and a collapse-up button. The area, the label and the
     * button each get their own listener.
     */
    private void buildOverviewBar(Composite comparisonOverview) {
        overviewPanel = new Composite(comparisonOverview, SWT.NONE);
        overviewPanel.setLayout(GridLayoutBuilder.marginBuilder().margins(8, 8).build());
        overviewPanel.setLayoutData(GridDataBuilder.builder().build());

        Composite hideArea = new Composite(overviewPanel, SWT.BORDER);
        hideArea.setLayout(GridLayoutBuilder.spacingBuilder().columns(2).build());
        hideArea.setLayoutData(GridDataBuilder.labelBuilder().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
        hideArea.addMouseListener(new OverviewToggleListener(this));

        Label compareLabel = new Label(hideArea, SWT.NONE);
        compareLabel.setLayoutData(GridDataBuilder.labelBuilder()
                .grab(true, false)
                .align(SWT.CENTER, SWT.CENTER)
                .build());
        compareLabel.setText("Comparison overview");
        compareLabel.addMouseListener(new OverviewLabelListener(this));

        ToolBar hideToolBar = WidgetFactory2.toolBarFactory.create(hideArea);
        ToolItem hideToolItem = new ToolItem(hideToolBar, SWT.PUSH);
        hideToolItem.setImage(IconRegistry.get(IconKey.CollapseUp));
        hideToolItem.addSelectionListener(new ComparisonSelectionListener(this));
    }

    /**
     * The table half of the splitter has a title strip with an expand-down button, a toolbar with
     * Configure and Remove, and the table itself inside a proxy composite.
     */
    private void buildComparisonTable(Composite sash) {
        Composite comparisonsPanel = new Composite(sash, SWT.NONE);
        comparisonsPanel.setLayout(GridLayoutBuilder.emptyBuilder().padding(8, 8, 0, 8).build());
        comparisonsPanel.setLayoutData(GridDataBuilder.builder().build());

        Composite tableComposite = new Composite(comparisonsPanel, SWT.BORDER);
        tableComposite.setLayoutData(GridDataBuilder.builder().grab(true, true).build());
        tableComposite.setLayout(GridLayoutBuilder.emptyBuilder().build());

        Composite showArea = new Composite(tableComposite, SWT.NONE);

        showArea.setLayoutData(
                GridDataBuilder.labelBuilder()
                        .grab(true, false)
                        .align(SWT.FILL, SWT.CENTER)
                        .build()
        );

        showArea.setLayout(GridLayoutBuilder.spacingBuilder().columns(2).build());
        showArea.addMouseListener(new OverviewBarListener(this));

        Label compareLabel = new Label(showArea, SWT.NONE);
        compareLabel.setLayoutData(
                GridDataBuilder.labelBuilder()
                        .grab(true, false)
                        .align(SWT.CENTER, SWT.CENTER)
                        .build()
        );

        compareLabel.setText("Comparison overview");
        compareLabel.addMouseListener(new OverviewHeaderListener(this));

        ToolBar showToolBar = WidgetFactory2.toolBarFactory.create(showArea);
        ToolItem showToolItem = new ToolItem(showToolBar, SWT.PUSH);

        showToolItem.setImage(IconRegistry.get(IconKey.ExpandDown));
        showToolItem.addSelectionListener(new ExpandListener(this));
        prepare(tableComposite);

        Composite buttons = new Composite(tableComposite, SWT.NONE);
        buttons.setLayoutData(GridDataBuilder.builder().grab(true, false).build());
        buttons.setLayout(GridLayoutBuilder.marginBuilder().margins(5, 5).build());
        ToolBar optionsToolBar = WidgetFactory2.compactToolBarFactory.create(buttons);

        ToolItem toolItemConfigure = new ToolItem(optionsToolBar, SWT.PUSH);
        toolItemConfigure.setImage(IconRegistry.get(IconKey.CogWheel));
        toolItemConfigure.setText("&Configure");
        toolItemConfigure.addSelectionListener(new ConfigTreeView(this));
        // Both toolbar buttons start disabled. The selection listener below enables them.
        toolItemConfigure.setEnabled(false);

        ToolItem toolItemRemove = new ToolItem(optionsToolBar, SWT.PUSH);
        toolItemRemove.setImage(IconRegistry.get(IconKey.Delete));
        toolItemRemove.setText("R&emove");
        toolItemRemove.addSelectionListener(new RemoveSelectionListener(this));
        toolItemRemove.setEnabled(false);

        prepare(tableComposite);
        // The proxy exists to hold only the table, because a TableColumnLayout must sit on a
        // composite whose sole child is the table.
        Composite proxy = new Composite(tableComposite, SWT.NONE);
        proxy.setLayout(GridLayoutBuilder.marginBuilder().build());
        proxy.setLayoutData(GridDataBuilder.builder().grab(true, true).build());

        if (Platform.isWindows() && Theme2.renderer.isOwnerDrawn()) {
            comparisonTable = WidgetFactory2.windowsTableFactory.create(proxy);
        } else {
            comparisonTable = WidgetFactory2.tableFactory.create(proxy);
        }

        // createListeners has to run first, because installTableListeners adds those fields and
        // SWT rejects a null listener.
        createListeners();
        installTableListeners();
        comparisonTable.addFocusListener(focusListener);

        TableColumn sourceServer = new TableColumn(comparisonTable, SWT.NONE);
        sourceServer.setText("Source server");
        TableColumn sourceDatabase = new TableColumn(comparisonTable, SWT.NONE);
        sourceDatabase.setText("Source database");
        TableColumn sourceCollection = new TableColumn(comparisonTable, SWT.NONE);
        sourceCollection.setText("Source collection");
        TableColumn withColumn = new TableColumn(comparisonTable, SWT.NONE);
        withColumn.setText("With");
        withColumn.setAlignment(SWT.CENTER);
        TableColumn targetServer = new TableColumn(comparisonTable, SWT.NONE);
        targetServer.setText("Target server");
        TableColumn targetDatabase = new TableColumn(comparisonTable, SWT.NONE);
        targetDatabase.setText("Target database");
        TableColumn targetCollection = new TableColumn(comparisonTable, SWT.NONE);
        targetCollection.setText("Target collection");

        // Weights of 3, 3, 3, 1, 3, 3 and 3 sum to 19. The "With" column gets 1/19 of the width
        // and each of the other six 3/19, and the split is recomputed on resize.
        TableColumnLayout mapping = new TableColumnLayout();
        mapping.setColumnData(sourceServer, new ColumnWeightData(3));
        mapping.setColumnData(sourceDatabase, new ColumnWeightData(3));
        mapping.setColumnData(sourceCollection, new ColumnWeightData(3));
        mapping.setColumnData(withColumn, new ColumnWeightData(1));
        mapping.setColumnData(targetServer, new ColumnWeightData(3));
        mapping.setColumnData(targetDatabase, new ColumnWeightData(3));
        mapping.setColumnData(targetCollection, new ColumnWeightData(3));
        proxy.setLayout(mapping);

        comparisonViewer = new TableViewer(comparisonTable);

        TableViewerColumn sourceServerName = new TableViewerColumn(comparisonViewer, sourceServer);
        SourceTextLabelProvider provider = new SourceTextLabelProvider(this);
        sourceServerName.setLabelProvider(new DelegatingStyledCellLabelProvider(provider));

        TableViewerColumn sourceDatabaseName = new TableViewerColumn(comparisonViewer, sourceDatabase);
        SourceItemLabelProvider databaseProvider = new SourceItemLabelProvider(this);
        sourceDatabaseName.setLabelProvider(new DelegatingStyledCellLabelProvider(databaseProvider));

        TableViewerColumn sourceCollectionName = new TableViewerColumn(comparisonViewer, sourceCollection);
        DiffSideLabelProvider collectionProvider = new DiffSideLabelProvider(this);
        sourceCollectionName.setLabelProvider(new DelegatingStyledCellLabelProvider(collectionProvider));

        TableViewerColumn withTableViewerColumn = new TableViewerColumn(comparisonViewer, withColumn);
        ShellOwnership withLabelProvider = new ShellOwnership(this);
        withTableViewerColumn.setLabelProvider(new DelegatingStyledCellLabelProvider(withLabelProvider));

        TableViewerColumn targetServerName = new TableViewerColumn(comparisonViewer, targetServer);
        TargetTextLabelProvider textLabelProvider = new TargetTextLabelProvider(this);
        targetServerName.setLabelProvider(new DelegatingStyledCellLabelProvider(textLabelProvider));

        TableViewerColumn targetDatabaseName = new TableViewerColumn(comparisonViewer, targetDatabase);
        SourceDatabaseLabelProvider itemLabelProvider = new SourceDatabaseLabelProvider(this);
        targetDatabaseName.setLabelProvider(new DelegatingStyledCellLabelProvider(itemLabelProvider));

        TableViewerColumn targetCollectionName = new TableViewerColumn(comparisonViewer, targetCollection);
        TargetItemLabelProvider diffLabelProvider = new TargetItemLabelProvider(this);
        targetCollectionName.setLabelProvider(new DelegatingStyledCellLabelProvider(diffLabelProvider));

        tableMenu = new Menu(comparisonViewer.getTable());
        comparisonViewer.getTable().setMenu(tableMenu);
        comparisonViewer.setContentProvider(ArrayContentProvider.getInstance());
        // The viewer reads the live comparisons list, so changes to the set become visible through
        // refreshTable.
        comparisonViewer.setInput(comparisonSet.getSet().getComparisons());

        tableMenu.addMenuListener(new TableEditorPage(this));
        comparisonViewer.addSelectionChangedListener(event -> {
            IStructuredSelection selection = comparisonViewer.getStructuredSelection();

            if (!selection.isEmpty()) {
                TreeDiffRow selectedRow = (TreeDiffRow) selection.getFirstElement();
                // Configure needs a row with both ends, while Remove only needs a selection.
                toolItemConfigure.setEnabled(selectedRow.hasBothItems());
                toolItemRemove.setEnabled(true);
            } else {
                toolItemConfigure.setEnabled(false);
                toolItemRemove.setEnabled(false);
            }
        });

        comparisonTable.addMouseListener(new TableMouseListener(this));
        ShortcutTable keyTable = new ShortcutTable();
        // The general remove shortcut deletes every selected row. Any other plain key runs
        // removeSelectedRow, which opens the configure dialog.
        keyTable.bindAction(ShortcutAction.GENERAL_REMOVE_ITEM).thenRun(this::removeSelectedComparisons);
        keyTable.newBinding(ShortcutUtils.plainKeyMatcher()).thenRun(this::removeSelectedRow);
        KeyListeners.attachTo(comparisonTable, keyTable);
    }

    /**
     * Looks only at the first selected table item and opens the configure dialog when that row has
     * both ends.
     */
    final void removeSelectedRow() {
        TableItem[] selected = comparisonTable.getSelection();

        if (ArrayUtils.isEmpty(selected)) {
            return;
        }

        TreeDiffRow row = (TreeDiffRow) selected[0].getData();

        if (row.hasBothItems()) {
            openConfigure(row);
        }
    }

    @SuppressWarnings("unchecked")
    void openConfigure(TreeDiffRow row) {
        if (row == null) {
            return;
        }

        Connection srcConnection = null;

        for (Connection conn : (List<Connection>) sourceConnections) {
            if (Objects.equals(conn.getId(), row.getSourceRecord().getConnectionId())) {
                srcConnection = conn;

                break;
            }
        }

        Connection dstConnection = null;

        for (Connection conn : (List<Connection>) targetConnections) {
            if (Objects.equals(conn.getId(), row.getTargetRecord().getConnectionId())) {
                dstConnection = conn;

                break;
            }
        }

        assert srcConnection != null;
        assert dstConnection != null;

        DiffWindow dialog = new DiffWindow(
                comparisonTable.getShell(),
                row,
                srcConnection.getConfig(),
                dstConnection.getConfig()
        );

        if (dialogCache.containsKey(row)) {
            dialog.setDocument((DocumentField) dialogCache.get(row));
        } else {
            Connection conn = srcConnection;

            new DocumentLoader().load(conn,
                    row.getSourceRecord().getDatabase(), row.getSourceRecord().getCollection(),
                    3, true, (field, isError) -> {
                        if (isError) {
                            return;
                        }

                        runAsync(this, () -> {
                            dialogCache.put(row, field);
                            dialog.setDocument(field);
                        });
                    });
        }

        dialog.open();

        // The tab is marked unsaved once open returns, whether or not anything was changed in the
        // dialog.
        markUnsaved();
    }

    /**
     * Keeps only TreeDiffRow elements from a possibly multiple selection.
     */
    final void removeSelectedComparisons() {
        ISelection selection = comparisonViewer.getSelection();

        if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
            IStructuredSelection sel = (IStructuredSelection) selection;
            List sourceRows = sel.toList();
            List<TreeDiffRow> rows = new ArrayList();

            for (Object sourceRow : sourceRows) {
                if (sourceRow instanceof TreeDiffRow) {
                    rows.add((TreeDiffRow) sourceRow);
                }
            }

            removeComparisons(rows);
        }
    }

    void removeOne(TreeDiffRow row) {
        List rows = new ArrayList();
        rows.add(row);
        removeComparisons(rows);
    }

    @SuppressWarnings("unchecked")
    private void removeComparisons(List rows) {
        for (TreeDiffRow row : (List<TreeDiffRow>) rows) {
            comparisonSet.getSet().removeRow(row);
        }

        comparisonSet.getSet().refreshTable(comparisonViewer);
        sourceTree.setSelection(null);
        targetTree.setSelection(null);
        comparisonViewer.setSelection(null);
        sourceTree.getTree().redraw();
        targetTree.getTree().redraw();
        overlayComposite.redraw();
        markUnsaved();
    }

    /**
     * Replaces the holder with one built from options, hands its rows to the table, then connects
     * the configs.
     */
    public void reset(List sources, List targets, ComparisonDefinition options) {
        // connectAll reads the row count from comparisonSet, so the holder has to be replaced
        // before that call.
        comparisonSet = new ComparisonSet(options);
        comparisonViewer.setInput(comparisonSet.getSet().getComparisons());
        connectAll(sources, targets);
    }

    final void closeTab() {
        comparisonTask.close();
    }

    @Override
    public void onSettingsChanged(SearchOptions options) {
        // Settings changes are only forwarded while the tab has unsaved changes.
        if (unsavedChanges) {
            SearchDispatcher.dispatch(this, options, taskPanel);
        }
    }

    @Override
    public boolean canClose(boolean bypassConfirmation) {
        // Closing proceeds with bypass or a confirmed close. The tab item is disposed here, and
        // the result tells the caller whether the close happened.
        if (bypassConfirmation || confirmClose()) {
            tabHolder.getTab().dispose();

            return true;
        }

        return false;
    }

    /**
     * Connects every given config and counts each one down exactly once, after its node exists or
     * on failure. When rows exist, the restore thread then re-expands their collections and
     * rebinds the viewers. For example, one source, two targets and three rows give a first latch
     * of 3 and a second of 6.
     */
    private void connectAll(List sources, List targets) {
        int comparisonsCount = comparisonSet.getSet().getComparisons().size();

        if (comparisonsCount > 0) {
            // Restored rows mean the tab already has pairs, so the drag hint goes away
            // immediately.
            hintLabel.dispose();
        }

        final CountDownLatch latch = new CountDownLatch(sources.size() + targets.size());

        NamedThread connectSourceTask = new NamedThread(() -> {
            for (Object conn : sources) {
                ConnectionConfig connection = (ConnectionConfig) conn;
                connectAsync(connection,
                        (Consumer<Connection>) connection1 -> {
                            sourceConnections.add(connection1);

                            runAsync(this, () -> {
                                addConnectionNode(connection1, true);
                                latch.countDown();
                            });
                        },
                        latch::countDown);
            }
        }, "ComparisonTab::connectToSource");

        NamedThread connectTargetTask = new NamedThread(() -> {
            for (Object conn : targets) {
                ConnectionConfig connection = (ConnectionConfig) conn;
                connectAsync(connection,
                        (Consumer<Connection>) connection1 -> {
                            targetConnections.add(connection1);

                            runAsync(this, () -> {
                                addConnectionNode(connection1, false);
                                latch.countDown();
                            });
                        },
                        latch::countDown);
            }
        }, "ComparisonTab::connectToTarget");

        // Started before the connect threads, which is harmless because it blocks on the latch
        // first. With no rows it does nothing.
        NamedThread restoreTask = new NamedThread(() -> {
            try {
                if (comparisonsCount > 0) {
                    latch.await();

                    final CountDownLatch latch2 = new CountDownLatch(comparisonsCount * 2);

                    restoreComparisons(latch2);
                    latch2.await();

                    runAsync(this, () -> {
                        comparisonSet.getSet().restoreViewers(sourceTree, targetTree,
                                comparisonViewer, overlayComposite);

                        overlayComposite.redraw();
                        refreshViews();
                    });
                }

            } catch (InterruptedException e) {
                Logger.debug(e, "ComparisonTab::restoreComparisons");
            }
        }, "ComparisonTab::restoreComparisons");

        restoreTask.start();
        connectSourceTask.start();
        connectTargetTask.start();
    }

    @SuppressWarnings("unchecked")
    private void restoreComparisons(final CountDownLatch latch) {
        Consumer exceptionHandler = (Consumer<Throwable>) e -> {
            latch.countDown();
            Logger.error(e);
        };

        // Receives the database node, the record and which side it belongs to. It finds the
        // record's collection under that database and expands the matching tree down to it.
        RoleCallback<ContainerNode, DiffRecord, Boolean> sourceCallback = (connection, record, isSource) -> {
            TreeViewer viewer = isSource ? sourceTree : targetTree;

            if (!connection.isLoaded()) {
                // Loading is triggered with an empty callback, and findCollection runs immediately
                // after it.
                connection.load((Consumer) totalCount -> {
                });
            }

            CollectionTarget collection = connection.findCollection(record.getCollection());

            if (collection == null) {
                Logger.warn("Collection: %s could not be found in connection: %s",
                        record.getCollection(), connection.getConnection().getConfig().getName());

                latch.countDown();

                return;
            }

            // runSync is used because the checkDatabase callback may arrive off the UI thread.
            runSync(() -> {
                if (SwtUtils.isDisposed(viewer.getTree())) {
                    latch.countDown();

                    return;
                }

                viewer.expandToLevel(collection, 0);
                latch.countDown();
            });
        };

        List sourceRecords = new ArrayList();
        List targetRecords = new ArrayList();

        for (TreeDiffRow row : (List<TreeDiffRow>) comparisonSet.getSet().getComparisons()) {
            int neededConnections = 2;

            // A row whose source and target connections are both open adds one record to each list
            // and owes no immediate counts.
            for (int j = 0; j < 2; j++) /* Source + target */ {
                DiffRecord record = j == 0 ? row.getSourceRecord() : row.getTargetRecord();
                List records = j == 0 ? sourceRecords : targetRecords;
                List connections = j == 0 ? sourceNodes : targetNodes;

                for (Object node : connections) {
                    ProjectNode connection = (ProjectNode) node;

                    if (Objects.equals(record.getConnectionId(), connection.getConnection().getId())) {
                        records.add(record);
                        neededConnections -= 1;

                        break;
                    }
                }
            }

            /* If at the end we missed a connection, fill in for the missing connection */
            for (; neededConnections > 0; neededConnections--) {
                latch.countDown();
            }
        }

        /* Two passes, one for source one for target */
        for (int iSource = 0; iSource < 2; iSource++) {
            List records = iSource == 0 ? sourceRecords : targetRecords;
            List<ProjectNode> nodes = iSource == 0 ? sourceNodes : targetNodes;

            for (DiffRecord record : (List<DiffRecord>) records) {
                ProjectNode parent = null;

                // With several roots sharing a connection id, the last match wins.
                for (ProjectNode node : nodes) {
                    if (node.getConnection().getId().equals(record.getConnectionId())) {
                        parent = node;
                    }
                }

                if (parent == null) {
                    Logger.error("Connection node was found to be empty.");
                    latch.countDown();

                    continue;
                }

                String dbName = record.getDatabase();
                ContainerNode database = parent.findDatabase(dbName);

                if (database == null) {
                    Logger.warn("Database: %s could not be found in connection: %s", dbName, parent.getName());
                    latch.countDown();

                    continue;
                }

                final int finalISource = iSource;

                parent.getConnection().checkDatabase(dbName, (Consumer<Throwable>) e -> {
                    if (e != null) {
                        exceptionHandler.accept(e);
                    } else {
                        sourceCallback.accept(database, record, finalISource == 0);
                    }
                });
            }
        }
    }

    /**
     * Builds the table painters. treeListener, treeListenerFallback and headerListener are
     * separate classes. The two lambdas paint row backgrounds and grid lines for the owner-drawn
     * path.
     */
    public void createListeners() {
        treeListener = new RowColorListener(this);
        treeListenerFallback = new SelectionColorListener(this);

        paintListener = event -> {
            TableItem item = (TableItem) event.item;
            GC gc = event.gc;
            Rectangle area = event.getBounds();

            // Selected rows get the system selection background. Other rows get their comparison
            // color, looked up by the item's index in the table, which assumes the table order
            // matches the comparisons list.
            if ((event.detail & SWT.SELECTED) != 0) {
                gc.setBackground(item.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
                gc.fillRectangle(area);
            } else if (!comparisonSet.getSet().getComparisons().isEmpty()) {
                Color color = ((TreeDiffRow) comparisonSet.getSet().getComparisons()
                        .get(comparisonTable.indexOf(item))).getColor();

                if (color != null) {
                    gc.setBackground(color);
                    gc.fillRectangle(area);
                }
            }

            // Clearing the FOREGROUND bit stops SWT from drawing the cell content itself. On that
            // path the PaintItem listener installed alongside draws it.
            event.detail &= ~SWT.FOREGROUND;
        };

        // Draws grid lines in the table's foreground color. Running column widths give each right
        // edge, one pixel to the left. For example, widths 100, 100 and 50 put lines at x 99, 199
        // and 249, plus a one-pixel line under each item spanning all columns.
        resizeListener = event -> {
            List cells = new ArrayList();
            int pos = 0;

            for (int i = 0; i < comparisonTable.getColumnCount(); i++) {
                pos += comparisonTable.getColumn(i).getWidth();
                cells.add(pos - 1);
            }

            GC gc = event.gc;

            for (TableItem item : comparisonTable.getItems()) {
                Rectangle area = item.getBounds();
                gc.setBackground(comparisonTable.getForeground());
                gc.fillRectangle(0, area.y + area.height - 1, pos, 1);

                for (Object cell : cells) {
                    int x = (Integer) cell;
                    gc.fillRectangle(x, area.y, 1, area.height);
                }
            }
        };

        headerListener = new ItemForegroundListener(this);
    }

    /**
     * Owner-drawn themes drop the table's first EraseItem listener, if any. Windows then gets the
     * background painter, a PaintItem listener replacing the existing first one, and the grid-line
     * painter, while other platforms get the fallback eraser. Without an owner-drawn theme,
     * treeListener is added beside the existing listeners.
     */
    public void installTableListeners() {
        if (Theme2.renderer.isOwnerDrawn()) {
            if (comparisonTable.getListeners(SWT.EraseItem).length > 0) {
                comparisonTable.removeListener(SWT.EraseItem, comparisonTable.getListeners(SWT.EraseItem)[0]);
            }

            if (Platform.isWindows()) {
                comparisonTable.addListener(SWT.EraseItem, paintListener);

                if (comparisonTable.getListeners(SWT.PaintItem).length > 0) {
                    comparisonTable.removeListener(SWT.PaintItem, comparisonTable.getListeners(SWT.PaintItem)[0]);
                }

                comparisonTable.addListener(SWT.PaintItem, headerListener);
                comparisonTable.addListener(SWT.Paint, resizeListener);
            } else {
                comparisonTable.addListener(SWT.EraseItem, treeListenerFallback);
            }
        } else {
            comparisonTable.addListener(SWT.EraseItem, treeListener);
        }
    }

    /**
     * Handles hot and selected items itself on Windows. Every other item, and every item on other
     * platforms, goes to colorTreeItem.
     */
    void paintTreeItem(TreeSide side, Event event) {
        TreeItem item = (TreeItem) event.item;

        /* On Windows, hot and selected items are painted here; all others get the comparison colors */
        if ((event.detail & SWT.HOT) != 0 && Platform.isWindows()) {
            GC gc = event.gc;

            gc.setForeground(selectionColor);
            gc.fillRectangle(event.getBounds());
        }

        if ((event.detail & SWT.SELECTED) != 0 && Platform.isWindows()) {
            GC gc = event.gc;

            gc.setForeground(item.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
            gc.setBackground(item.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
            gc.fillRectangle(event.getBounds());
            // Clearing SELECTED after filling keeps SWT from painting its own selection over this
            // fill.
            event.detail &= ~SWT.SELECTED;
        } else if ((event.detail & SWT.HOT) != 0 && Platform.isWindows()) {
            item.setForeground(item.getForeground());
        } else {
            colorTreeItem(side, event);
        }
    }

    @SuppressWarnings("unchecked")
    final void colorTreeItem(TreeSide side, Event event) {
        Map itemColor = new HashMap<TreeItem, Color>();
        Tree tree = side == TreeSide.SourceTree ? sourceTree.getTree() : targetTree.getTree();
        TreeItem item = (TreeItem) event.item;

        // With no comparisons at all, every item is reset to the tree defaults.
        if (comparisonSet.getSet().getComparisons().isEmpty()) {
            item.setForeground(tree.getForeground());
            item.setBackground(tree.getBackground());

            return;
        }

        for (TreeDiffRow treeDiffRow : (List<TreeDiffRow>) comparisonSet.getSet().getComparisons()) {
            if (treeDiffRow.hasBothItems()) {
                itemColor.put(side == TreeSide.SourceTree ? treeDiffRow.getSourceItem()
                        : treeDiffRow.getTargetItem(), treeDiffRow.getColor());
            }
        }

        if (itemColor.containsKey(item)) {
            item.setForeground(selectionColor);
            item.setBackground((Color) itemColor.get(item));
        } else if (item.getParentItem() == null && !item.getExpanded()
                && !itemColor.isEmpty()) {
            // A collapsed root looks three levels down. For example, two mapped collections
            // colored red and green under one root give a gradient of red and green.
            List colors = new ArrayList();

            for (TreeItem item1 : item.getItems()) {
                for (TreeItem item2 : item1.getItems()) {
                    for (TreeItem item3 : item2.getItems()) {
                        Color color = (Color) itemColor.get(item3);

                        if (color != null) {
                            colors.add(color);
                        }
                    }
                }
            }

            if (!colors.isEmpty()) {
                item.setForeground(selectionColor);
                item.setBackground(PromptContentFactory.createGradient(getDisplay(), colors));
            }
        } else if (item.getItems().length > 0 && item.getParentItem() != null
                && item.getParentItem().getParentItem() == null
                && !item.getExpanded()) {
            List colors = new ArrayList();

            for (TreeItem item1 : item.getItems()) {
                for (TreeItem item2 : item1.getItems()) {
                    Color color = (Color) itemColor.get(item2);

                    if (color != null) {
                        colors.add(color);
                    }
                }
            }

            if (!colors.isEmpty()) {
                item.setForeground(selectionColor);
                item.setBackground(PromptContentFactory.createGradient(getDisplay(), colors));
            }
        } else if (item.getItems().length > 0 && item.getParentItem() != null
                && item.getParentItem().getParentItem() != null
                && !item.getExpanded()) {
            List colors = new ArrayList();

            for (TreeItem item1 : item.getItems()) {
                Color color = (Color) itemColor.get(item1);

                if (color != null) {
                    colors.add(color);
                }
            }

            if (!colors.isEmpty()) {
                item.setForeground(selectionColor);
                item.setBackground(PromptContentFactory.createGradient(getDisplay(), colors));
            }
        } else {
            item.setForeground(tree.getForeground());
            item.setBackground(tree.getBackground());
        }
    }

    @SuppressWarnings("unchecked")
    public final ComparisonTabDescriptor saveState() {
        ComparisonTabDescriptor descriptor = new ComparisonTabDescriptor();

        List connIds = new ArrayList();

        for (Connection conn : (List<Connection>) sourceConnections) {
            connIds.add(conn.getId().toString());
        }
        descriptor.put("sourceConnectionIds", connIds);

        connIds = new ArrayList();

        for (Connection connection : (List<Connection>) targetConnections) {
            connIds.add(connection.getId().toString());
        }
        descriptor.put("targetConnectionIds", connIds);

        if (taskPanel.getName() != null) {
            descriptor.put("name", taskPanel.getName());
        }

        if (taskPanel.getTaskId() != null) {
            descriptor.put("taskId", taskPanel.getTaskId());
        }

        descriptor.put("unsavedChanges", unsavedChanges);
        descriptor.put("comparisonSet", comparisonSet.toMap());

        return descriptor;
    }

    /**
     * Persistence goes through saveState, so both entry points produce the same descriptor.
     */
    @Override
    public TabDescriptorBase getPersistState() {
        return saveState();
    }
}
