/*
 * Builds an SWT composite that holds a filter field above a multi-column tree viewer of connection
 * entries, backed by a ConnectionTreeContent loaded from the connection store. The owning window
 * injects callbacks for colors, icons, selection changes, open, delete and the context menu; they
 * are plain fields read at event time, so each may be null and is checked first. Selection
 * requests are expressed as entry ids; they are queued in pendingSelection until the viewer has
 * input and are then replayed by the first showContent. loadAsync performs the first load off the
 * UI thread, while refresh reloads synchronously and restores expansion and selection by id.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.explorer.tree.GroupNode;
import app.explorer.tree.ResourceItem;
import sharing.ContextProvider;
import sharing.QueryResource;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The tree of the connection manager: a filter field and the folders and connections of the
 * {@link ConnectionStore} with their server, security and last use. The window plugs in its
 * colors, icons, menu and actions; entries are found by id (see {@link t3.explorer.ItemIds}).
 */
public abstract class SettingsPanelBase extends Composite {

    /**
     * The column headers (also the keys of the remembered column widths).
     */
    public static final String[] COLUMNS = {"Name", "Server", "Security", "Last accessed"};
    /**
     * Widths in pixels, index-aligned with COLUMNS; both arrays must keep the same length because
     * the constructor indexes one by the other.
     */
    private static final int[] DEFAULT_WIDTHS = {220, 220, 120, 150};

    protected final boolean editable;
    protected final ContextProvider context;
    private final Text filterText;
    private final Tree tree;
    private final TreeViewer viewer;
    private final ConnectionTreeContent content;
    /**
     * Ids, in string form, of the entries drawn in bold; getFont compares each node's id string
     * against this set.
     */
    private final Set<String> highlighted = new HashSet<>();
    /**
     * Ids requested through selectIds before the viewer had input; the first showContent selects
     * them and empties the list.
     */
    private final List<UUID> pendingSelection = new ArrayList<>();
    /**
     * Created lazily from the tree font by boldFont() and disposed together with the tree.
     */
    private Font boldFont;
    /**
     * Receives the entry's shared resource, which is null for local entries, together with the
     * tree's default foreground, and returns the color to draw with.
     */
    private BiFunction<QueryResource, Color, Color> colorProvider;
    private Function<QueryResource, Image> imageProvider;
    /**
     * The selection listener always passes true.
     */
    private Consumer<Boolean> onSelectionChanged;
    private Runnable onOpen;
    private Runnable onDelete;
    private Consumer<Menu> contextMenuBuilder;

    /**
     * @param editable whether entries can be moved between folders by drag and drop
     * @param context  the kind of resources the tree shows
     */
    protected SettingsPanelBase(Composite host, boolean editable, ContextProvider context) {
        super(host, SWT.NONE);
        this.editable = editable;
        this.context = context;
        setLayout(GridLayoutBuilder.fillDefaults().spacing(0, 5).margins(10, 5).create());

        filterText = new Text(this, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        filterText.setMessage("Filter connections by name or server");
        filterText.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        // Every edit of the filter text re-runs the viewer filter and, when the text is not blank,
        // expands everything so that matches inside folders become visible.
        filterText.addModifyListener(e -> refreshFilter());

        tree = new Tree(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        tree.setHeaderVisible(true);
        tree.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());
        for (int i = 0; i < COLUMNS.length; i++) {
            TreeColumn column = new TreeColumn(tree, SWT.LEFT);
            column.setText(COLUMNS[i]);
            column.setWidth(DEFAULT_WIDTHS[i]);
            // The Name column always stays first; only the other columns may be reordered by
            // dragging their headers.
            column.setMoveable(i > 0);
        }
        viewer = new TreeViewer(tree);
        content = new ConnectionTreeContent(viewer);
        viewer.setContentProvider(content);
        viewer.setLabelProvider(new Labels());
        // With hash lookup on, JFace locates items through the elements' hashCode and equals, so
        // nodes must keep these stable while they are shown.
        viewer.setUseHashlookup(true);
        viewer.addFilter(new NameFilter());

        // Also fires for programmatic selections made by selectIds, not only for user clicks.
        viewer.addSelectionChangedListener(e -> {
            if (onSelectionChanged != null) {
                onSelectionChanged.accept(true);
            }
        });
        viewer.addDoubleClickListener(e -> {
            Object element = ((IStructuredSelection) e.getSelection()).getFirstElement();
            // Double-clicking a folder toggles its expansion instead of opening it; any element
            // that is not a folder node goes to onOpen.
            if (element instanceof ManagerNode node && node.isFolder()) {
                viewer.setExpandedState(node, !viewer.getExpandedState(node));
            } else if (onOpen != null) {
                onOpen.run();
            }
        });
        tree.addListener(SWT.KeyDown, e -> {
            // Enter opens only when the first selected entry is a connection, and Delete with no
            // modifier keys goes to onDelete. Clearing doit stops the key's default handling, and
            // a key event another listener has already consumed is ignored.
            if (e.doit && (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && onOpen != null
                    && getSelectedItem() != null && !getSelectedItem().isFolder()) {
                e.doit = false;
                onOpen.run();
            } else if (e.doit && e.keyCode == SWT.DEL && e.stateMask == 0 && onDelete != null) {
                e.doit = false;
                onDelete.run();
            }
        });
        Menu menu = new Menu(tree);
        tree.setMenu(menu);
        // The window fills the menu each time it is about to be shown, so its items can reflect
        // the selection at that moment.
        menu.addListener(SWT.Show, e -> {
            if (contextMenuBuilder != null) {
                contextMenuBuilder.accept(menu);
            }
        });
        // Only editable panels get drag and drop; in a read-only panel entries cannot be moved
        // between folders.
        if (editable) {
            installDragAndDrop();
        }
        // This panel created the bold font, so it must dispose it here; the tree font it was
        // derived from belongs to the tree and is left alone.
        tree.addDisposeListener(e -> {
            if (boldFont != null) {
                boldFont.dispose();
            }
        });
    }

    /**
     * The saved entry a node of the resource tree (sidebar) stands for.
     */
    public abstract ConnectionItem resolveItem(GroupNode value);

    /**
     * Selects the entry the node of the resource tree stands for.
     */
    public void revealNode(GroupNode value) {
        // A node that resolves to no saved entry is ignored, and the current selection stays as it
        // was.
        ConnectionItem item = resolveItem(value);
        if (item != null) {
            selectItems(List.of(item));
        }
    }

    protected ConnectionStore getStore() {
        return ConnectionStore.getInstance();
    }

    public boolean isEditable() {
        return editable;
    }

    // ---------------------------------------------------------------- loading

    /**
     * Loads the entries off the UI thread and shows them; the future completes once they are
     * shown.
     */
    public CompletableFuture<Void> loadAsync() {
        // Two futures are involved: the background one loads the entries into content, while the
        // returned one completes only after the UI thread has shown the result, or at once if the
        // panel was disposed. A load failure is logged, the panel still shows whatever content
        // holds, and the returned future completes normally rather than exceptionally.
        CompletableFuture<Void> shown = new CompletableFuture<>();
        // content.load runs on the common fork-join pool, so it must not touch any widgets.
        CompletableFuture.runAsync(() -> content.load(getStore())).whenComplete((ignored, error) -> {
            if (error != null) {
                Logger.error(error, "Loading the saved connections failed");
            }
            // Disposal is checked here and again inside asyncExec, because the panel can be
            // disposed while the runnable waits in the UI queue.
            if (isDisposed()) {
                shown.complete(null);
                return;
            }
            getDisplay().asyncExec(() -> {
                if (!isDisposed()) {
                    showContent();
                }
                shown.complete(null);
            });
        });
        return shown;
    }

    private void showContent() {
        // Expansion and selection are captured as ids before setInput and mapped back through
        // content.find afterwards, so they survive a reload that replaced the node objects.
        Object[] expanded = viewer.getExpandedElements();
        Set<UUID> expandedIds = new HashSet<>();
        for (Object element : expanded) {
            if (element instanceof ManagerNode node) {
                expandedIds.add(node.getId());
            }
        }
        List<UUID> selectedIds = new ArrayList<>();
        for (SettingsItem item : getSelectedItems()) {
            selectedIds.add(item.getId());
        }
        // A null input means the entries are being shown for the first time.
        boolean first = viewer.getInput() == null;
        viewer.setInput(content);
        if (first) {
            // On the first show nothing was expanded or selected before, so content.reset runs
            // instead of restoring any state.
            content.reset();
            // A selection asked for before the entries were loaded is made now.
            if (!pendingSelection.isEmpty()) {
                List<UUID> pending = new ArrayList<>(pendingSelection);
                pendingSelection.clear();
                selectIds(pending);
            }
        } else {
            // Ids that no longer exist after the reload are dropped silently.
            List<Object> toExpand = new ArrayList<>();
            for (UUID id : expandedIds) {
                ManagerNode node = content.find(id);
                if (node != null) {
                    toExpand.add(node);
                }
            }
            viewer.setExpandedElements(toExpand.toArray());
            selectIds(selectedIds);
        }
    }

    /**
     * Reloads the entries from the store, keeping expanded folders and the selection.
     */
    public void refresh() {
        // Unlike loadAsync, this loads on the calling thread, which must be the UI thread because
        // showContent follows directly.
        content.load(getStore());
        showContent();
    }

    /**
     * Reloads after a connection was edited.
     */
    public void reloadAfterEdit() {
        refresh();
    }

    /**
     * Shows the current content again (labels, colors, icons).
     */
    public void refreshView() {
        viewer.refresh(true);
    }

    /**
     * Applies the filter text again.
     */
    public void refreshFilter() {
        // Clearing the filter does not collapse the tree again, so folders expanded for an earlier
        // filter stay open.
        viewer.refresh();
        if (!filterText.getText().isBlank()) {
            viewer.expandAll();
        }
    }

    /**
     * Reloads and selects the (new or changed) entry.
     */
    public void updateItem(SettingsItem item) {
        // The reload comes first, so a newly created entry already has a node when it is selected;
        // a null item just reloads.
        refresh();
        if (item != null) {
            selectIds(List.of(item.getId()));
        }
    }

    // ---------------------------------------------------------------- selection

    /**
     * The selected entries, in tree order.
     */
    public List<SettingsItem> getSelectedItems() {
        List<SettingsItem> items = new ArrayList<>();
        // Elements that are not ManagerNode are skipped, so the returned list may be shorter than
        // the viewer's selection.
        for (Object element : viewer.getStructuredSelection().toList()) {
            if (element instanceof ManagerNode node) {
                items.add(node.getItem());
            }
        }
        return items;
    }

    /**
     * The first selected entry, or null.
     */
    public SettingsItem getSelectedItem() {
        List<SettingsItem> items = getSelectedItems();
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * The tree node of the first selected entry, or null.
     */
    public ResourceItem getSelectedNode() {
        Object element = viewer.getStructuredSelection().getFirstElement();
        // Returns the node itself typed as ResourceItem, which requires ManagerNode to be a
        // ResourceItem.
        return element instanceof ManagerNode node ? node : null;
    }

    /**
     * Selects the entries with these ids (as strings) and reveals them.
     */
    public void setSelectedIds(Set<String> ids) {
        List<UUID> uuids = new ArrayList<>();
        for (String id : ids) {
            // Null strings and strings that are not UUIDs are skipped rather than failing the
            // whole selection.
            try {
                uuids.add(UUID.fromString(id));
            } catch (IllegalArgumentException | NullPointerException e) {
                // not an entry id
            }
        }
        selectIds(uuids);
    }

    /**
     * Selects the given entries and reveals them.
     */
    public void selectItems(Collection<?> items) {
        List<UUID> ids = new ArrayList<>();
        for (Object item : items) {
            // Elements that are not SettingsItem are ignored; if none remain, the call clears the
            // selection.
            if (item instanceof SettingsItem settingsItem) {
                ids.add(settingsItem.getId());
            }
        }
        selectIds(ids);
    }

    private void selectIds(Collection<UUID> ids) {
        // Before the first load there are no nodes yet, so the ids are stored instead, replacing
        // any earlier pending request.
        if (viewer.getInput() == null) {
            pendingSelection.clear();
            pendingSelection.addAll(ids);
            return;
        }
        List<Object> nodes = new ArrayList<>();
        for (UUID id : ids) {
            ManagerNode node = content.find(id);
            if (node != null) {
                nodes.add(node);
                // JFace's expandToLevel also expands every ancestor of the parent, so a node deep
                // in the tree gets a visible item; ids without a node are skipped.
                if (node.parentNode() != null) {
                    viewer.expandToLevel(node.parentNode(), 1);
                }
            }
        }
        // The true flag scrolls the tree so the selected nodes come into view.
        viewer.setSelection(new StructuredSelection(nodes), true);
    }

    /**
     * Shows the entries with these ids (as strings) in bold and reveals them.
     */
    public void highlightIds(Set<String> ids) {
        // The new set replaces the old highlight entirely; an empty set removes all bold rows.
        highlighted.clear();
        highlighted.addAll(ids);
        for (String id : ids) {
            try {
                ManagerNode node = content.find(UUID.fromString(id));
                if (node != null && node.parentNode() != null) {
                    viewer.expandToLevel(node.parentNode(), 1);
                }
            } catch (IllegalArgumentException e) {
                // not an entry id
            }
        }
        // Refreshing labels as well makes getFont run again with the new highlight set.
        viewer.refresh(true);
    }

    // ---------------------------------------------------------------- plug-ins of the window

    public void setColorProvider(BiFunction<QueryResource, Color, Color> colorProvider) {
        this.colorProvider = colorProvider;
    }

    public void setImageProvider(Function<QueryResource, Image> imageProvider) {
        this.imageProvider = imageProvider;
    }

    public void setOnSelectionChanged(Consumer<Boolean> onSelectionChanged) {
        this.onSelectionChanged = onSelectionChanged;
    }

    public void setOnOpen(Runnable onOpen) {
        this.onOpen = onOpen;
    }

    public void setOnDelete(Runnable onDelete) {
        this.onDelete = onDelete;
    }

    public void setContextMenuBuilder(Consumer<Menu> contextMenuBuilder) {
        this.contextMenuBuilder = contextMenuBuilder;
    }

    // ---------------------------------------------------------------- widgets

    public Tree getTree() {
        return tree;
    }

    public TreeViewer getViewer() {
        return viewer;
    }

    /**
     * The tree's content, which also expands and collapses its folders.
     */
    public ConnectionTreeContent getTreeRoot() {
        return content;
    }

    public TreeColumn[] getColumns() {
        return tree.getColumns();
    }

    /**
     * Applies remembered widths, keyed by column header; unknown or missing keys keep the default.
     */
    public void setColumnWidths(Map<?, ?> widths) {
        // Values that are not positive numbers are ignored; for example, a map holding only
        // "Server" mapped to 300 widens just the Server column.
        if (widths == null) {
            return;
        }
        for (TreeColumn column : tree.getColumns()) {
            Object width = widths.get(column.getText());
            if (width instanceof Number number && number.intValue() > 0) {
                column.setWidth(number.intValue());
            }
        }
    }

    // ---------------------------------------------------------------- drag and drop

    private void installDragAndDrop() {
        // The ids travel as comma-joined text, but the drop handler moves the entries in dragged,
        // which is filled at drag start, rather than parsing the transferred text.
        Transfer[] transfers = {TextTransfer.getInstance()};
        List<SettingsItem> dragged = new ArrayList<>();
        viewer.addDragSupport(DND.DROP_MOVE, transfers, new DragSourceAdapter() {
            @Override
            public void dragStart(DragSourceEvent event) {
                dragged.clear();
                dragged.addAll(getSelectedItems());
                // The drag is refused when nothing is selected or when the selection includes the
                // root folder, which cannot be moved.
                event.doit = !dragged.isEmpty() && dragged.stream().noneMatch(SettingsItem::isRootFolder);
            }

            @Override
            public void dragSetData(DragSourceEvent event) {
                List<String> ids = new ArrayList<>();
                dragged.forEach(item -> ids.add(item.getId().toString()));
                event.data = String.join(",", ids);
            }
        });
        viewer.addDropSupport(DND.DROP_MOVE, transfers, new DropTargetAdapter() {
            @Override
            public void dragOver(DropTargetEvent event) {
                event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
                // A move is offered only over a row that resolves to a folder; anywhere else the
                // cursor shows that no drop is possible.
                event.detail = targetFolder(event) == null ? DND.DROP_NONE : DND.DROP_MOVE;
            }

            @Override
            public void drop(DropTargetEvent event) {
                ManagerNode folder = targetFolder(event);
                if (folder == null) {
                    return;
                }
                boolean moved = false;
                // The loop walks a copy of the list, and because |= does not short-circuit, every
                // move is attempted; the tree reloads only if the store reported at least one
                // change.
                for (SettingsItem item : new ArrayList<>(dragged)) {
                    moved |= getStore().move(item, folder.getId());
                }
                if (moved) {
                    refresh();
                    // After the reload the moved entries are selected again, matched by their ids.
                    selectItems(dragged);
                }
            }
        });
    }

    private static ManagerNode targetFolder(DropTargetEvent event) {
        // A drop on a connection targets the folder that contains it, while a drop on empty space
        // yields null, so nothing moves.
        if (event.item instanceof TreeItem item && item.getData() instanceof ManagerNode node) {
            if (node.isFolder()) {
                return node;
            }
            return node.parentNode();
        }
        return null;
    }

    // ---------------------------------------------------------------- labels and filter

    private Font boldFont() {
        // Built once from every FontData of the tree font with the bold style set, then reused for
        // all highlighted rows.
        if (boldFont == null) {
            FontData[] data = tree.getFont().getFontData();
            for (FontData fontData : data) {
                fontData.setStyle(SWT.BOLD);
            }
            boldFont = new Font(getDisplay(), data);
        }
        return boldFont;
    }

    /**
     * Name, server, security and last use of each entry, with the window's colors and icons.
     */
    private final class Labels extends LabelProvider implements ITableLabelProvider, IColorProvider, IFontProvider {

        @Override
        public Image getColumnImage(Object element, int columnIndex) {
            // Only the Name column has an icon. The window's image provider wins; when there is
            // none, or it returns null, a plain folder or server icon is used instead.
            if (columnIndex != 0 || !(element instanceof ManagerNode node)) {
                return null;
            }
            QueryResource resource = node.getItem().getResource();
            Image provided = imageProvider == null ? null : imageProvider.apply(resource);
            if (provided != null) {
                return provided;
            }
            return IconRegistry.getImage(node.isFolder() ? IconKey.LocalFolder : IconKey.Server);
        }

        @Override
        public String getColumnText(Object element, int columnIndex) {
            if (!(element instanceof ManagerNode node)) {
                return "";
            }
            SettingsItem item = node.getItem();
            // Columns 1 to 3 apply only to ConnectionConfig entries that are not folders; every
            // other entry gets empty text there.
            ConnectionConfig config = item instanceof ConnectionConfig c ? c : null;
            switch (columnIndex) {
                case 0:
                    return item.getName();
                case 1:
                    return config == null || config.isFolder() ? "" : config.getDescription();
                case 2:
                    return config == null || config.isFolder() ? "" : security(config);
                case 3:
                    return config == null || config.isFolder() ? "" : config.getLastConnected();
                default:
                    return "";
            }
        }

        private String security(ConnectionConfig config) {
            List<String> parts = new ArrayList<>();
            // The parts are joined in a fixed order; for example, user admin with SSL and
            // read-only shows "admin, SSL, read-only". The user is listed only when an auth mode
            // is set, it is not NONE, and auth is enabled.
            if (config.getAuthMode() != null && config.getAuthMode() != AuthMode.NONE && config.isAuthEnabled()) {
                parts.add(config.getUser());
            }
            if (config.isSslEnabled()) {
                parts.add("SSL");
            }
            if (config.getSshSettings() != null && config.getSshSettings().isUseSsh()) {
                parts.add("SSH");
            }
            if (config.isReadOnly()) {
                parts.add("read-only");
            }
            return String.join(", ", parts);
        }

        @Override
        public Color getForeground(Object element) {
            if (!(element instanceof ManagerNode node)) {
                return null;
            }
            Color defaultColor = tree.getForeground();
            // Without a color provider the viewer's default foreground applies; the provider is
            // given the tree's foreground so it can return that color unchanged.
            return colorProvider == null ? null : colorProvider.apply(node.getItem().getResource(), defaultColor);
        }

        @Override
        public Color getBackground(Object element) {
            // Only connections get a background, taken from their node's color; folders keep the
            // default.
            return element instanceof ManagerNode node && !node.isFolder() ? node.getColor().getColor() : null;
        }

        @Override
        public Font getFont(Object element) {
            // Matching uses the id's string form, the same form that highlightIds stores.
            return element instanceof ManagerNode node && highlighted.contains(node.getId().toString()) ? boldFont() : null;
        }
    }

    /**
     * Shows the entries whose name or server contains the filter text, with their folders.
     */
    private final class NameFilter extends ViewerFilter {

        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            // Both the filter text and the compared values are lower-cased, so matching ignores
            // case.
            String filter = filterText.getText().strip().toLowerCase();
            // An empty filter, and any element that is not a ManagerNode, always passes.
            return filter.isEmpty() || !(element instanceof ManagerNode node) || matches(node, filter);
        }

        private boolean matches(ManagerNode node, String filter) {
            SettingsItem item = node.getItem();
            if (item.getName().toLowerCase().contains(filter)) {
                return true;
            }
            if (item instanceof ConnectionConfig config && !config.isFolder()
                    && config.getDescription().toLowerCase().contains(filter)) {
                return true;
            }
            // A node also passes when any descendant matches, which keeps the folder path to each
            // match visible; this walks the whole subtree of every node checked.
            return node.getChildren().stream().anyMatch(child -> child instanceof ManagerNode c && matches(c, filter));
        }
    }
}
