/*
 * Presents the ConnectionManager's flat list of saved entries as a folder tree, where each entry
 * points to its folder through a parent id, and runs the manager's tree actions on it. Most
 * operations pass through getRootItem first. It finds or creates the top-level folder and
 * re-parents entries whose parent is missing, unknown or themselves, so the tree always has one
 * root. Changes are written back by saving single entries through the manager, and Hierarchy reads
 * the manager's current list on every call rather than caching it. The dialog-driven actions use
 * the active shell of the default display, so they belong on the SWT UI thread.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import com.google.common.util.concurrent.Futures;

import t3.explorer.tree.nodes.ColorItem;
import t3.nodes.IMongoConfig;
import t3.utils.connman.hosts.Server;
import t3.utils.gui.dialogs.DialogCredentialProvider;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The saved connections as the connection manager shows them: a tree of folders under the
 * top-level folder "Local resources", with the actions of the manager (new, edit, duplicate,
 * delete, folders, colors, connect). The connections themselves are kept by the
 * {@link ConnectionManager}.
 */
public class ConnectionStore {

    /**
     * The name of the top-level folder.
     */
    public static final String ROOT_NAME = "Local resources";

    /**
     * Shared instance made lazily by getInstance; ConnectionResolver reaches the tree through it.
     */
    private static ConnectionStore instance;

    private final ConnectionManager manager;

    public ConnectionStore(ConnectionManager manager) {
        this.manager = manager;
    }

    /**
     * Synchronized so that concurrent first calls create only one store, bound to the manager's
     * own shared instance.
     */
    public static synchronized ConnectionStore getInstance() {
        if (instance == null) {
            instance = new ConnectionStore(ConnectionManager.getInstance());
        }
        return instance;
    }

    public ConnectionManager getConnectionManager() {
        return manager;
    }

    // ---------------------------------------------------------------- tree

    /**
     * The top-level folder; created on first use. Entries without a (known) folder are put into
     * it, so every entry lies below it.
     */
    public synchronized ConnectionConfig getRootItem() {
        // The list is read once, before any root is created, so no entry in it can reference a
        // freshly made root.
        List<ConnectionConfig> all = manager.getConnections();
        // The root is the first folder with no parent and exactly the name ROOT_NAME; a folder of
        // that name lower in the tree does not count.
        ConnectionConfig root = all.stream()
                .filter(c -> c.isFolder() && c.getParentId() == null && ROOT_NAME.equals(c.getName()))
                .findFirst().orElse(null);
        if (root == null) {
            root = new ConnectionConfig();
            root.setFolder(true);
            root.setName(ROOT_NAME);
            root.setParentId(null);
            manager.save(root);
            Logger.info("Created the top-level connection folder {}", root.getId());
        }
        // Holds the ids of all entries, so a parent id pointing to a removed entry is caught.
        // Example: an entry whose folder was deleted, or whose parent id equals its own id, is
        // moved under the root and saved again.
        Set<UUID> ids = all.stream().map(ConnectionConfig::getId).collect(Collectors.toSet());
        for (ConnectionConfig entry : all) {
            // Temporary entries are left untouched here and are also hidden by
            // Hierarchy.getChildren.
            if (entry == root || entry.isTemporary()) {
                continue;
            }
            if (entry.getParentId() == null || !ids.contains(entry.getParentId())
                    || entry.getParentId().equals(entry.getId())) {
                entry.setParentId(root.getId());
                manager.save(entry);
            }
        }
        return root;
    }

    /**
     * The tree of the saved entries.
     */
    public Hierarchy getHierarchy() {
        // Each call builds a new Hierarchy and re-checks the root, so the result reflects the
        // manager's list as it is now.
        return new Hierarchy(getRootItem());
    }

    /**
     * The entries directly in the top-level folder.
     */
    public List<SettingsItem> getTopLevel() {
        return getHierarchy().getChildren(getRootItem());
    }

    /**
     * The saved entry with this id, or null.
     */
    public SettingsItem findConnection(UUID id) {
        return manager.getConnection(id);
    }

    /**
     * True when a connection (or folder) with this id is saved.
     */
    public boolean contains(UUID id) {
        // A null id answers false without asking the manager.
        return id != null && manager.findConnection(id) != null;
    }

    /**
     * The connections used most recently.
     */
    public List<ConnectionConfig> getHistoryList() {
        return manager.getHistoryList();
    }

    /**
     * Whether the folder (the top-level folder when unknown) already holds an entry of that name.
     */
    public boolean exists(UUID parentId, String name, SettingsItem root) {
        // Names are compared ignoring case. Example: with "Prod" in folder A, exists(A, "prod",
        // null) is true. An unresolved parentId checks the given root, or else the store's own
        // top-level folder.
        UUID folder = folderOrRoot(parentId, root);
        return manager.getConnections().stream()
                .anyMatch(c -> Objects.equals(c.getParentId(), folder) && c.getName().equalsIgnoreCase(name));
    }

    private UUID folderOrRoot(UUID folderId, SettingsItem root) {
        // When findFolder gives nothing for the id, the given root is used, or else the store's
        // top-level folder, which getRootItem may create.
        ConnectionConfig folder = manager.findFolder(folderId);
        if (folder != null) {
            return folder.getId();
        }
        return root != null ? root.getId() : getRootItem().getId();
    }

    /**
     * Adds a folder of that name to the folder (the top-level folder when unknown).
     */
    public SettingsItem createFolder(String name, UUID parentId) {
        // The name is taken as given; no duplicate check is made here, and exists serves callers
        // for that.
        ConnectionConfig folder = new ConnectionConfig();
        folder.setFolder(true);
        folder.setName(name);
        folder.setParentId(folderOrRoot(parentId, null));
        manager.save(folder);
        return folder;
    }

    /**
     * Opens the connection dialog for a new connection in the folder (the top-level folder when
     * unknown) and saves it. Returns the new connection, or null when the dialog was cancelled.
     */
    public SettingsItem resolve(UUID folderId) {
        return createConnection(folderId, null);
    }

    /**
     * Like {@link #resolve(UUID)}, with the dialog filled from a connection string.
     */
    public SettingsItem createConnection(UUID folderId, String uri) {
        // The defaults are built for the resolved folder before the dialog opens, and a cancelled
        // dialog saves nothing.
        ConnectionConfig defaults = newConnection(folderOrRoot(folderId, null));
        Shell shell = Display.getDefault().getActiveShell();
        // The instance initializer runs right after ConnectionDialog's constructor, so the
        // defaults are applied before setFolderItems and setDialogTitle below.
        ConnectionDialog dialog = new ConnectionDialog(shell, manager, uri) {
            {
                openWithDefaults(defaults);
            }
        };
        dialog.setFolderItems(folders());
        dialog.setDialogTitle("New Connection");
        if (dialog.open() != Window.OK) {
            return null;
        }
        // Entries the dialog reports through getNewConnections are saved first, then the built
        // connection; clearSecrets is called only after both saves.
        dialog.getNewConnections().forEach(manager::save);
        ConnectionConfig created = dialog.buildConnection();
        manager.save(created);
        dialog.clearSecrets();
        return created;
    }

    /**
     * A new connection with the defaults: a standalone server on localhost:27017.
     */
    static ConnectionConfig newConnection(UUID folderId) {
        // Example defaults: name "New Connection", standard mode, a standalone server at
        // localhost:27017, and no authentication.
        ConnectionConfig config = new ConnectionConfig();
        config.setName("New Connection");
        config.setParentId(folderId);
        config.setConnectionType(ConnectionType.STANDALONE);
        config.setConnectionMode(ConnectionMode.STANDARD);
        config.setStandaloneServer(new Server("localhost", 27017));
        config.setAuthMode(AuthMode.NONE);
        return config;
    }

    /**
     * getRootItem is called for its side effect. It makes sure the top-level folder exists and
     * that orphans are re-parented before the dialog's folder list is built.
     */
    private List<IMongoConfig> folders() {
        getRootItem();
        return manager.getConnections().stream().filter(ConnectionConfig::isFolder)
                .map(ConnectionConfig::toConfig).collect(Collectors.toList());
    }

    /**
     * Opens the connection dialog on a saved connection; true when it was saved.
     */
    public boolean editConnection(UUID id, List<?> history) {
        return manager.editConnection(id, history);
    }

    /**
     * Asks and deletes the entries (with everything inside folders); the top-level folder stays.
     */
    public boolean deleteItems(List<?> items) {
        // Items that are not configs, and the top-level folder, are dropped silently. The manager
        // asks about and deletes the rest, and its answer is returned.
        List<ConnectionConfig> configs = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof ConnectionConfig config && !config.isRootFolder()) {
                configs.add(config);
            }
        }
        return manager.deleteItems(configs, Display.getDefault().getActiveShell());
    }

    /**
     * Saves a copy of the connection (a folder with everything inside) next to it, named
     * "Copy of ..."; returns the copy.
     */
    public SettingsItem duplicate(UUID id) {
        // An unknown id or the top-level folder gives null and nothing is saved.
        ConnectionConfig original = manager.getConnection(id);
        if (original == null || original.isRootFolder()) {
            return null;
        }
        // Example: duplicating "Prod" in a folder that already holds "Copy of Prod" gives "Copy of
        // Prod (2)".
        String name = uniqueName(original.getParentId(), "Copy of " + original.getName());
        return copyTree(original, original.getParentId(), name);
    }

    private ConnectionConfig copyTree(ConnectionConfig original, UUID parentId, String name) {
        // The copy gets a new id, the target parent, the given name and no last-used time. It is
        // saved before its children are walked, so they can point to its new id. Children keep
        // their own names because they land in the new, otherwise empty folder.
        ConnectionConfig copy = new ConnectionConfig(original);
        copy.setId(UUID.randomUUID());
        copy.setParentId(parentId);
        copy.setName(name);
        copy.setLastUsed(null);
        manager.save(copy);
        if (original.isFolder()) {
            for (ConnectionConfig child : manager.getConnections()) {
                if (original.getId().equals(child.getParentId())) {
                    copyTree(child, copy.getId(), child.getName());
                }
            }
        }
        return copy;
    }

    private String uniqueName(UUID parentId, String base) {
        String name = base;
        // Tries the base name, then "base (2)", "base (3)" and so on, until the folder holds no
        // entry of that name in any letter case.
        for (int i = 2; exists(parentId, name, null); i++) {
            name = base + " (" + i + ")";
        }
        return name;
    }

    /**
     * Moves the entry into the folder (not into itself or one of its sub-folders); true when it
     * moved.
     */
    public boolean move(SettingsItem item, UUID folderId) {
        ConnectionConfig entry = manager.getConnection(item.getId());
        ConnectionConfig folder = manager.findFolder(folderId);
        // Refuses unknown entries, unknown target folders, the top-level folder, and a move into
        // the folder the entry already lies in.
        if (entry == null || folder == null || entry.isRootFolder() || Objects.equals(entry.getParentId(), folderId)) {
            return false;
        }
        if (entry.isFolder()) {
            // A folder may not go into itself or any folder below it, since that would cut the
            // branch off from the root; the recursive collect finds every descendant.
            if (entry.getId().equals(folderId)
                    || getHierarchy().collectChildren(entry, true).stream().anyMatch(c -> c.getId().equals(folderId))) {
                return false;
            }
        }
        entry.setParentId(folderId);
        manager.save(entry);
        return true;
    }

    /**
     * Edits a folder: its name and the folder it lies in (any folder below the root that is not
     * inside it). True when something changed.
     */
    public boolean moveTo(SettingsItem item, SettingsItem root) {
        // An item that is already a ConnectionConfig is used directly; otherwise it is looked up
        // by id.
        ConnectionConfig folder = item instanceof ConnectionConfig config ? config : manager.getConnection(item.getId());
        if (folder == null || folder.isRootFolder()) {
            return false;
        }
        Hierarchy hierarchy = getHierarchy();
        // The folder and all its descendants are excluded from the targets, so the editor cannot
        // offer a move that forms a cycle.
        Set<UUID> excluded = new HashSet<>();
        excluded.add(folder.getId());
        hierarchy.collectChildren(folder, true).forEach(child -> excluded.add(child.getId()));
        List<ConnectionConfig> targets = manager.getConnections().stream()
                .filter(c -> c.isFolder() && !excluded.contains(c.getId()))
                .collect(Collectors.toList());
        FolderEditor editor = new FolderEditor(Display.getDefault().getActiveShell(), folder, targets, root);
        if (editor.open() != Window.OK) {
            return false;
        }
        String name = editor.name;
        UUID parent = editor.parentId;
        // An unchanged name and parent return false without saving. The name test is exact, so a
        // change of letter case alone still counts as a change.
        if (name.equals(folder.getName()) && Objects.equals(parent, folder.getParentId())) {
            return false;
        }
        // The clash check covers every other entry under the chosen parent, connections included,
        // ignoring case.
        boolean clash = manager.getConnections().stream().anyMatch(c -> !c.getId().equals(folder.getId())
                && Objects.equals(c.getParentId(), parent) && c.getName().equalsIgnoreCase(name));
        if (clash) {
            MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Edit Folder",
                    "A folder by the name of '" + name + "' already exists at this level.");
            return false;
        }
        folder.setName(name);
        folder.setParentId(parent);
        manager.save(folder);
        return true;
    }

    /**
     * The name and parent folder of a connection folder.
     */
    private static final class FolderEditor extends Dialog {
        private final ConnectionConfig folder;
        private final List<ConnectionConfig> targets;
        private final SettingsItem root;
        private Text nameText;
        private Combo parentCombo;
        /**
         * The dialog's results, name and parentId, are set only in okPressed and read by moveTo
         * after the dialog returns OK.
         */
        String name;
        UUID parentId;

        FolderEditor(Shell shell, ConnectionConfig folder, List<ConnectionConfig> targets, SettingsItem root) {
            super(shell);
            this.folder = folder;
            this.targets = targets;
            this.root = root;
        }

        @Override
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText("Edit Folder");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            area.setLayout(GridLayoutBuilder.swtDefaults().numColumns(2).margins(10, 10).spacing(10, 5).create());
            new Label(area, SWT.NONE).setText("Folder name:");
            nameText = new Text(area, SWT.BORDER);
            nameText.setText(folder.getName());
            nameText.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).hint(250, SWT.DEFAULT).create());
            new Label(area, SWT.NONE).setText("Parent folder:");
            parentCombo = new Combo(area, SWT.READ_ONLY);
            parentCombo.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
            // One combo item is added per target, in the same order, so a combo index is also an
            // index into targets; okPressed relies on this.
            List<Object> entries = new ArrayList<>(targets);
            for (ConnectionConfig target : targets) {
                // The label is the folder path that FolderListProvider.folderPath builds for the
                // target from the list of all targets.
                parentCombo.add(app.utils.FolderListProvider.folderPath(target, entries));
                if (target.getId().equals(folder.getParentId())) {
                    parentCombo.select(parentCombo.getItemCount() - 1);
                }
            }
            // When the folder's current parent is not among the targets, the root passed to moveTo
            // is preselected if it is among them. Otherwise nothing is selected.
            if (parentCombo.getSelectionIndex() < 0 && root != null) {
                for (int i = 0; i < targets.size(); i++) {
                    if (targets.get(i).getId().equals(root.getId())) {
                        parentCombo.select(i);
                    }
                }
            }
            return area;
        }

        @Override
        protected void okPressed() {
            // The name is stripped. An empty name shows an error and returns without calling
            // super.okPressed, so the dialog stays open.
            String value = nameText.getText().strip();
            if (value.isEmpty()) {
                MessageDialog.openError(getShell(), "Edit Folder", "Please enter a folder name.");
                return;
            }
            int index = parentCombo.getSelectionIndex();
            name = value;
            // With no selection the folder keeps its current parent.
            parentId = index < 0 ? folder.getParentId() : targets.get(index).getId();
            super.okPressed();
        }
    }

    /**
     * Marks the connection (or folder) with the color; null removes the color.
     */
    public void setColor(ColorItem item, Color color) {
        // Unknown ids are ignored. Otherwise the color, or null to clear it, goes into the
        // config's color settings and the config is saved.
        ConnectionConfig config = manager.getConnection(item.getId());
        if (config == null) {
            return;
        }
        config.getColorSettings().setColor(color);
        manager.save(config);
    }

    // ---------------------------------------------------------------- connecting

    /**
     * Connects to the saved connection in the background (asking for a missing password first);
     * progress and outcome go to the progress dialog. The future gives the connection, or null when
     * it failed or was cancelled.
     */
    public Future<Connection> connect(SettingsItem item, ConnectionOperation operation, ProgressDialog progress) {
        // Folders and unknown items give an already completed future holding null, without
        // prompting.
        ConnectionConfig config = item instanceof ConnectionConfig c ? c : manager.getConnection(item.getId());
        if (config == null || config.isFolder()) {
            return Futures.immediateFuture(null);
        }
        Shell shell = Display.getDefault().getActiveShell();
        // Authentication may prompt on the active shell; a null result ends the attempt with a
        // completed null future.
        ConnectionConfig authenticated = manager.authenticate(config, shell, true);
        if (authenticated == null) {
            return Futures.immediateFuture(null);
        }
        // Without an active shell, no credential provider is passed to the manager.
        return manager.connect(authenticated, operation, shell == null ? null : new DialogCredentialProvider(shell), progress);
    }

    public boolean isConnecting() {
        return manager.isConnecting();
    }

    public void cancelConnect() {
        manager.cancelConnect();
    }

    /**
     * The folder tree of the saved entries below a top-level folder.
     */
    public final class Hierarchy {

        /**
         * Fixed at construction; getRoot and getDefaultRoot both return it.
         */
        private final ConnectionConfig root;

        Hierarchy(ConnectionConfig root) {
            this.root = root;
        }

        public ConnectionConfig getRoot() {
            return root;
        }

        /**
         * The folder new and imported entries go to when no other is chosen.
         */
        public ConnectionConfig getDefaultRoot() {
            return root;
        }

        /**
         * The entries directly in the folder: folders first, then by name.
         */
        public List<SettingsItem> getChildren(SettingsItem folder) {
            // Null and non-folder items give an empty list.
            if (folder == null || !folder.isFolder()) {
                return new ArrayList<>();
            }
            // The sort key !isFolder puts folders (false) before connections (true), then orders
            // by lower-cased name. Example: folder "zeta" comes before connection "alpha". Entries
            // that name themselves as parent are excluded.
            return manager.getConnections().stream()
                    .filter(c -> folder.getId().equals(c.getParentId()) && !c.getId().equals(folder.getId()))
                    .filter(c -> !c.isTemporary())
                    .sorted(Comparator.comparing((ConnectionConfig c) -> !c.isFolder())
                            .thenComparing(c -> c.getName().toLowerCase()))
                    .collect(Collectors.toList());
        }

        /**
         * The entries in the folder; with recursive, also everything in its sub-folders (parents
         * before their children).
         */
        public List<SettingsItem> collectChildren(SettingsItem folder, boolean recursive) {
            List<SettingsItem> result = new ArrayList<>();
            collect(folder, recursive, result, new HashSet<>());
            return result;
        }

        private void collect(SettingsItem folder, boolean recursive, List<SettingsItem> into, Set<UUID> seen) {
            // The seen set stops at a folder already visited, so a parent cycle cannot recurse
            // forever. Each folder's children follow it directly, which gives the
            // parent-before-child order.
            if (!seen.add(folder.getId())) {
                return;
            }
            for (SettingsItem child : getChildren(folder)) {
                into.add(child);
                if (recursive && child.isFolder()) {
                    collect(child, true, into, seen);
                }
            }
        }

        /**
         * The path of folder names from the top-level folder down to the entry's folder.
         */
        public List<String> getFolderPath(SettingsItem item) {
            // Walks up the parent ids, inserting each name at the front. It stops at a null
            // parent, a missing entry, the top-level folder, or an id already seen. Example: a
            // connection in Root/A/B gives ["A", "B"].
            List<String> path = new ArrayList<>();
            UUID parent = item.getParentId();
            Set<UUID> seen = new HashSet<>();
            while (parent != null && seen.add(parent)) {
                ConnectionConfig folder = manager.getConnection(parent);
                if (folder == null || folder.isRootFolder()) {
                    break;
                }
                path.add(0, folder.getName());
                parent = folder.getParentId();
            }
            return path;
        }
    }
}
