/*
 * Shows the save dialog for a query: a name field and a tree of saved-query folders from
 * FolderRegistry, with the current or the root folder preselected. saveBookmark sets the target,
 * opens the dialog and, if it closes with Save, logs telemetry and calls the callback. okPressed
 * checks the name, resolves the chosen folder and asks before overwriting an entry with the same
 * name. It then writes the name, folder and modification time into the query and stores it through
 * FolderRegistry.save. The dialog closes only when that save succeeds, so an OK result from open()
 * means the query was stored.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import sharing.QueryResource;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.gui.query.QueryTarget;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.bookmarks.QueryFolderActions;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.SizedTrayDialog;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.telemetry.Telemetry;

/**
 * The "Save query" dialog: the query's name and the folder it is saved in, chosen in a tree of the
 * saved-query folders (where new folders can be added). A blank name is refused.
 */
public class FolderView extends SizedTrayDialog {

    /**
     * The query being saved; okPressed changes its name, folder and modification time in place.
     */
    private final SavedQuery query;
    /**
     * When true, the root folder is preselected whatever folder the query has.
     */
    private final boolean selectRoot;
    private Text nameText;
    /**
     * Built in createDialogArea and null before the dialog area exists.
     */
    FolderTree folderTree;

    FolderView(Shell parentShell, SavedQuery query, boolean selectRoot) {
        super(parentShell, "SaveQueryDialog_", true);
        this.query = query;
        this.selectRoot = selectRoot;
        setDialogSize(480, 460);
    }

    /**
     * Asks for the name and folder of the query and saves it with the target. Returns whether it
     * was saved; the callback then gets the saved query (and true).
     */
    public static boolean saveBookmark(Shell shell, SavedQuery bookmark, boolean selectRoot, HistoryAction action,
            Object tab, BiConsumer<SavedQuery, Boolean> onSaved, QueryTarget target) {
        // A null query returns false without showing anything.
        if (bookmark == null) {
            return false;
        }
        if (target != null) {
            // The target is set on the passed query before the dialog opens, so it stays set even
            // if the user cancels.
            bookmark.setTarget(target);
        }
        FolderView dialog = new FolderView(shell, bookmark, selectRoot);
        // Any result other than Save, including closing the window, counts as not saved.
        if (dialog.open() != IDialogConstants.OK_ID) {
            return false;
        }
        Telemetry.INSTANCE.logBookmarkAdded(tab, action);
        if (onSaved != null) {
            // The callback gets the same query object the dialog changed, together with true.
            onSaved.accept(bookmark, true);
        }
        return true;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Save " + typeLabel());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));

        new Label(area, SWT.NONE).setText("Name:");
        nameText = new Text(area, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null name shows as empty, and selecting all lets typing replace the suggested name.
        nameText.setText(query.getName() == null ? "" : query.getName());
        nameText.selectAll();
        // Re-evaluated on every edit, so Save is enabled only for a name that is not blank.
        nameText.addModifyListener(e -> updateOkButton());

        Label folderLabel = new Label(area, SWT.NONE);
        folderLabel.setText("Folder:");
        folderLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
        folderTree = new FolderTree(area);
        folderTree.viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        Button newFolder = new Button(area, SWT.PUSH);
        newFolder.setText("New folder");
        newFolder.addSelectionListener(new NewFolderListener(this, area));

        // Falls back to the root id when the query has no folder yet; for example, a new query
        // whose folder id is null opens on the root.
        UUID folderId = selectRoot || query.getFolderId() == null ? FolderRegistry.getRootId() : query.getFolderId();
        folderTree.selectId(folderId);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "&Save", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // The button bar is built after the dialog area, so nameText already exists here and
        // Save's first state reflects the prefilled name.
        updateOkButton();
    }

    private void updateOkButton() {
        Button ok = getButton(IDialogConstants.OK_ID);
        // Skips the update when the button does not exist or is disposed.
        if (ok != null && !ok.isDisposed()) {
            ok.setEnabled(!nameText.getText().isBlank());
        }
    }

    @Override
    protected void okPressed() {
        // Leading and trailing whitespace is removed, so "  Daily  " is saved as "Daily".
        String name = nameText.getText().strip();
        // Save is already disabled for blank text, and this checks the stripped name a second
        // time.
        if (name.isEmpty()) {
            MessageDialogs.showWarningMessage(getShell(), "Query name is empty", "Please enter a name for the query.");
            return;
        }
        // The name has the same maximum length as folder names; a longer one is refused with an
        // error and the dialog stays open.
        if (name.length() > QueryFolderActions.MAX_FOLDER_NAME_LENGTH) {
            MessageDialogs.showErrorMessage(getShell(), "Query name is too long", QueryFolderActions.buildNameTooLongMessage("query"));
            return;
        }
        // With no node selected, the query goes to the root folder.
        UUID folderId = folderTree.getSelectedNode() == null ? FolderRegistry.getRootId() : getFolderId(folderTree.getSelectedNode());
        // Looks for an entry with the same name and type in the target folder.
        QueryResource existing = FolderRegistry.INSTANCE.findChild(folderId, name, query.getType());
        boolean overwrite = false;
        // An entry with the same config id as the query is the query itself being saved again, so
        // no prompt is needed; for example, keeping a query's current name just saves it.
        if (existing != null && !Objects.equals(existing.getConfigId(), query.getId())) {
            // A locked entry that cannot be overwritten blocks the name, and the user has to
            // choose another.
            if (!QueryFolderActions.canOverwriteLocked(existing)) {
                MessageDialogs.showWarning(getShell(), "Name already in use",
                        "A " + typeLabel() + " named \"" + name + "\" is read-only. Please choose another name.", false);
                return;
            }
            if (!MessageDialogs.confirmWithPrompt(getShell(), "Name already in use", "A " + typeLabel() + " named \""
                    + name + "\" already exists in this folder. Do you want to overwrite it?", "Overwrite")) {
                return;
            }
            // The overwrite flag is passed to save only after the user has confirmed.
            overwrite = true;
        }
        query.setName(name);
        query.setFolderId(folderId);
        query.updateModified();
        // On failure an error is shown and the dialog stays open; the name, folder and time set
        // just above remain on the query object.
        if (!FolderRegistry.save(query, overwrite)) {
            MessageDialogs.showErrorMessage(getShell(), "Saving failed", "The " + typeLabel() + " could not be saved.");
            return;
        }
        super.okPressed();
    }

    /** The word for the query in messages: "script" for scripts, "query" otherwise. */
    private String typeLabel() {
        // Only the SCRIPT kind gives "script"; every other kind, aggregations included, gives
        // "query".
        return query.getKind() == SourceKind.SCRIPT ? "script" : "query";
    }

    /** The id of the folder a tree node stands for. */
    UUID getFolderId(Object node) {
        // Any node that is not a QueryResource, null included, maps to the root id.
        return node instanceof QueryResource resource ? resource.getConfigId() : FolderRegistry.getRootId();
    }

    /** The base name, or the base name with the first free number, among the folder's entries. */
    String uniqueName(UUID parent, String baseName) {
        // For example, with entries "Reports" and "reports 2", the base "Reports" gives "Reports
        // 3", because the comparison ignores case and numbering starts at 2.
        List<BookmarkEntry> children = FolderRegistry.INSTANCE.getChildren(parent);
        String name = baseName;
        // The loop stops at the first name not in use; the base name itself is returned when it is
        // free.
        for (int i = 2; contains(children, name); i++) {
            name = baseName + " " + i;
        }
        return name;
    }

    private static boolean contains(List<BookmarkEntry> entries, String name) {
        return entries.stream().anyMatch(entry -> name.equalsIgnoreCase(entry.getName()));
    }

    /**
     * The tree of saved-query folders below the local root.
     */
    static final class FolderTree {

        final TreeViewer viewer;

        FolderTree(Composite parent) {
            viewer = new TreeViewer(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
            // The content comes from FolderRegistry and not from the viewer input: there is a
            // single top element, the local root resource.
            viewer.setContentProvider(new ITreeContentProvider() {
                @Override
                public Object[] getElements(Object input) {
                    return new Object[] {FolderRegistry.getLocal().getResource()};
                }

                @Override
                public Object[] getChildren(Object parentElement) {
                    // Scans all folders and keeps those whose parent id equals this element's id,
                    // so each call walks the whole folder list.
                    UUID id = ((QueryResource) parentElement).getConfigId();
                    return FolderRegistry.INSTANCE.getAllFolders().stream()
                            .filter(folder -> id.equals(folder.getParentConfigId()))
                            .toArray();
                }

                @Override
                public Object getParent(Object element) {
                    UUID parentId = ((QueryResource) element).getParentConfigId();
                    // Top-level folders have no parent id and get null.
                    return parentId == null ? null : FolderRegistry.INSTANCE.getFolderResource(parentId);
                }

                @Override
                public boolean hasChildren(Object element) {
                    // Works out the answer by listing the children, so it costs the same scan as
                    // getChildren.
                    return getChildren(element).length > 0;
                }
            });
            viewer.setLabelProvider(new LabelProvider() {
                @Override
                public Image getImage(Object element) {
                    // Every node, the root included, shows the local folder icon.
                    return IconRegistry.getImage(IconKey.LocalFolder);
                }
            });
            // Elements are compared by config id, so a QueryResource built anew for the same
            // folder, as in select, matches the element shown in the tree.
            viewer.setComparer(new org.eclipse.jface.viewers.IElementComparer() {
                @Override
                public boolean equals(Object a, Object b) {
                    // the viewer also compares its input (the store) with the root
                    return a instanceof QueryResource ra && b instanceof QueryResource rb
                            ? Objects.equals(ra.getConfigId(), rb.getConfigId()) : Objects.equals(a, b);
                }

                @Override
                public int hashCode(Object element) {
                    return element instanceof QueryResource resource ? Objects.hashCode(resource.getConfigId())
                            : Objects.hashCode(element);
                }
            });
            viewer.setInput(FolderRegistry.INSTANCE);
            // Level 2 expands the root to show its direct subfolders.
            viewer.expandToLevel(2);
        }

        Object getSelectedNode() {
            // The first element of the single selection, or null when nothing is selected.
            return viewer.getStructuredSelection().getFirstElement();
        }

        void refresh() {
            viewer.refresh();
        }

        void selectId(UUID folderId) {
            QueryResource folder = FolderRegistry.INSTANCE.getFolderResource(folderId);
            // Matching goes through the config-id comparer, so the registry's resource object need
            // not be the instance shown in the tree; true also reveals it.
            viewer.setSelection(new StructuredSelection(folder), true);
        }

        /** Selects the folder of the entry (and shows it when reveal is set). */
        void select(BookmarkEntry folder, boolean reveal) {
            // A new resource is built from the entry, and the comparer matches it to the shown
            // node by config id.
            QueryResource resource = QueryResource.of(folder);
            viewer.setSelection(new StructuredSelection(resource), reveal);
        }
    }
}
