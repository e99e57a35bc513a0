/*
 * Builds a panel around a resource tree. The constructor runs a fixed sequence of steps: it
 * creates the tree area and the tree, wraps the tree in a viewer, builds the TreeRoot model and
 * uses it as the viewer's content and input, and then wires the double-click, context-menu and
 * shortcut handling. Subclasses change this through hooks that are called during construction. The
 * context menu is rebuilt from the selected node every time it is shown. ConnectionController
 * sends connection actions to the main window.
 */
package app.explorer.tree;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;

import app.eldanex.gui.AppWindow;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionEditorHost;
import app.utils.connman.ConnectionOperation;
import app.utils.connman.SettingsItem;
import sharing.ContextProvider;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

/**
 * A panel with a resource tree: it builds the tree and its viewer, fills the viewer from a
 * {@link TreeRoot}, opens the context menu of the selected node and binds keyboard shortcuts.
 * Subclasses can place the tree in their own area, use their own viewer or model, and fill the
 * menus.
 */
public abstract class BaseTreePanel extends Composite {

    /**
     * The main window is used by ConnectionController to connect and to reach the application.
     */
    protected final AppWindow appWindow;
    protected final ContextProvider context;
    /**
     * Each panel has its own table; bindKeyboardActions fills it before KeyListeners attaches it
     * to the tree.
     */
    protected final ShortcutTable shortcutTable = new ShortcutTable();
    protected Tree tree;
    /** The same tree as {@link #tree}. */
    public Tree treeControl;
    protected TreeViewer viewer;
    protected TreeRoot treeRoot;

    protected BaseTreePanel(AppWindow appWindow, Composite parent, WidgetFactory2<Tree> treeFactory) {
        this(appWindow, parent, treeFactory, null);
    }

    /**
     * Every hook called here (createTreeArea, createTreeViewer, createModel, bindKeyboardActions)
     * runs inside the superclass constructor, before any subclass field initializers. Overrides
     * must not rely on fields of their own class.
     */
    protected BaseTreePanel(AppWindow appWindow, Composite parent, WidgetFactory2<Tree> treeFactory, ContextProvider context) {
        super(parent, SWT.NONE);
        this.appWindow = appWindow;
        this.context = context;
        // Zero margins let the tree fill the panel edge to edge.
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite area = createTreeArea(this);
        tree = treeFactory.create(area);
        treeControl = tree;
        // GridData suits only a GridLayout, so an area with another layout has to lay out the tree
        // itself.
        if (area.getLayout() instanceof GridLayout) {
            tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }
        viewer = createTreeViewer(tree);
        // Hash lookup maps elements to tree items through equals and hashCode. This is why the
        // items compare by the stored entry or connection rather than by identity.
        viewer.setUseHashlookup(true);
        // The model is created after the viewer because the default createModel passes the viewer
        // field to TreeRoot.
        treeRoot = createModel(context);
        viewer.setContentProvider(treeRoot);
        viewer.setLabelProvider(new NodeLabels());
        viewer.setInput(treeRoot);
        // Level 2 shows the top-level nodes already opened onto their children.
        viewer.expandToLevel(2);

        attachDoubleClickListener();
        Menu menu = new Menu(tree);
        tree.setMenu(menu);
        // The menu is refilled on every SWT.Show, so it always matches the node selected at that
        // moment.
        menu.addListener(SWT.Show, event -> fillMenu(menu));
        bindKeyboardActions(tree, shortcutTable);
        KeyListeners.attachTo(tree, shortcutTable);
    }

    /** The composite the tree is created in; this panel by default. */
    protected Composite createTreeArea(Composite container) {
        return container;
    }

    protected TreeViewer createTreeViewer(Tree tree) {
        return new TreeViewer(tree);
    }

    /** The content of the tree: every kind of resource, or those of the context. */
    protected TreeRoot createModel(ContextProvider context) {
        return new TreeRoot(viewer, context, getClass().getSimpleName());
    }

    /** Double-clicking a node with children expands or collapses it. */
    protected void attachDoubleClickListener() {
        viewer.addDoubleClickListener(event -> {
            Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
            // Only ResourceItem nodes that have children toggle. The change goes through treeRoot
            // rather than the viewer, so the model stays in step with the viewer.
            if (element instanceof ResourceItem item && !item.getChildren().isEmpty()) {
                if (viewer.getExpandedState(item)) {
                    treeRoot.collapseItem(item);
                } else {
                    treeRoot.expandItem(item);
                }
            }
        });
    }

    private void fillMenu(Menu menu) {
        // Old items are disposed first; without this each opening of the menu would add another
        // copy of its items.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        Object element = viewer.getStructuredSelection().getFirstElement();
        // With nothing selected, or a selection that is not a ResourceItem, the menu stays empty.
        if (element instanceof ResourceItem item) {
            populateMenu(menu, item);
        }
    }

    /** Fills the context menu of the node; {@link #populateContextMenu} by default. */
    public void populateMenu(Menu menu, ResourceItem resourceItem) {
        populateContextMenu(menu, resourceItem);
    }

    /** Fills the context menu of the node; nothing by default. */
    public void populateContextMenu(Menu menu, ResourceItem resourceItem) {
    }

    /**
     * Makes the context menu act on the item under the mouse and refreshes the panel above the
     * tree when the tree gets the focus.
     */
    protected void registerTreeListeners(Tree tree) {
        tree.addListener(SWT.MenuDetect, event -> {
            // Only a menu opened by the mouse is handled; a menu opened from the keyboard keeps
            // the current selection.
            if (event.detail != SWT.MENU_MOUSE) {
                return;
            }
            org.eclipse.swt.widgets.TreeItem item = tree.getItem(tree.toControl(event.x, event.y));
            // A right-click on an item outside the selection selects just that item, without
            // revealing it. A right-click inside a multiple selection keeps the selection as it
            // is.
            if (item != null && !java.util.Arrays.asList(tree.getSelection()).contains(item)) {
                viewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(item.getData()), false);
            }
        });
        tree.addListener(SWT.FocusIn, event -> updateFolderPanel());
    }

    /** Binds the panel's keyboard shortcuts; none by default. */
    protected void bindKeyboardActions(Tree tree, ShortcutTable shortcutTable) {
    }

    /** Updates the panel shown above the tree after its state changed; nothing by default. */
    protected void updateFolderPanel() {
    }

    /** Rebuilds the tree's nodes from the stores (on the UI thread). */
    public void reload() {
        // Both reloads are passed to SwtUtils.runInUi with the tree, so callers on any thread can
        // use them.
        SwtUtils.runInUi(tree, (Runnable) () -> treeRoot.reload());
    }

    /** Lists the tree's top-level nodes again and rebuilds everything below them. */
    public void refreshTree() {
        SwtUtils.runInUi(tree, (Runnable) () -> treeRoot.refreshTopLevelNodes());
    }

    public TreeViewer getViewer() {
        return viewer;
    }

    /** Adds a push item that runs the action when chosen. */
    protected MenuItem addMenuItem(Menu menu, String label, Consumer<SelectionEvent> action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(label);
        item.addListener(SWT.Selection, event -> action.accept(new SelectionEvent(event)));
        return item;
    }

    /** Adds "Expand" or "Collapse" for a node that can hold others, and returns it. */
    protected MenuItem addFolderDefaultItem(ResourceItem node, Menu menu) {
        boolean expanded = viewer.getExpandedState(node);
        // The expanded state is read when the menu is built, so the item does what its label said
        // even if the node changed state meanwhile.
        return addMenuItem(menu, expanded ? "&Collapse" : "&Expand", event -> {
            if (expanded) {
                treeRoot.collapseItem(node);
            } else {
                treeRoot.expandItem(node);
            }
        });
    }

    /** What the tree's connection menus do with saved connections. */
    protected ConnectionController getConnectionController() {
        // A new controller is created on each call. As an inner class it uses this panel's main
        // window and shell.
        return new ConnectionController();
    }

    /**
     * Opens, creates, edits and connects saved connections for the tree's menus through the main
     * window and the connection manager.
     */
    public class ConnectionController {

        /** Opens the connection manager with the entry selected. */
        public void manageConnections(SettingsItem item) {
            openConnectionManager(true, false, item, true);
        }

        /** Opens the connection manager to create a connection in the entry's folder. */
        public void createConnection(SettingsItem item) {
            openConnectionManager(false, true, item, false);
        }

        /**
         * Opens the connection manager window.
         *
         * @param select       whether the entry is selected in it
         * @param create       whether a new connection is started in the entry's folder
         * @param item         the entry the window starts from
         * @param connectOnOk  whether choosing an entry connects to it
         */
        public void openConnectionManager(boolean select, boolean create, SettingsItem item, boolean connectOnOk) {
            // The manager opens on the entry (for a new connection: on the folder it goes to).
            Connection connection = ConnectionEditorHost.open(getShell(), select || create ? item : null);
            // manageConnections connects on OK, createConnection does not; nothing happens when
            // the editor returns no connection.
            if (connection != null && connectOnOk) {
                appWindow.connectTo(connection);
            }
        }

        /** Connects to the saved connection and shows it in the main window's tree. */
        public void connect(ConnectionConfig config, boolean openTree, ConnectionOperation operation) {
            // This goes straight to the application's connect and does not open the connection
            // editor.
            appWindow.getMongoApp().connect(config, openTree, operation);
        }
    }

    /** Names and icons of the nodes. */
    private static final class NodeLabels extends ColumnLabelProvider {
        @Override
        public String getText(Object element) {
            return element instanceof ResourceItem item ? item.getName() : super.getText(element);
        }

        @Override
        public Image getImage(Object element) {
            // A node without an icon key gets no image rather than a default one.
            return element instanceof ResourceItem item && item.getIcon() != null
                    ? IconRegistry.getImage(item.getIcon()) : null;
        }
    }
}
