/*
 * Dialog for one bookmark entry kept in FolderRegistry. The dialog area is built from the entry:
 * only a name for a folder, and a name, a folder combo and a query editor for a query.
 * updateButtons keeps Save and Delete in step with the lock and the name field. The Save path
 * never changes the original: okPressed copies it with copyOf, applies the edits to the copy and
 * passes both to the registry's update, whose status getResult then returns. Delete removes the
 * entry by id and closes with CANCEL.
 */
package app.utils.bookmarks.editor;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.FolderListProvider;
import sharing.QueryResource;
import t3.eldanex.gui.sql.SqlQueryType;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.bookmarks.BookmarkSaveStatus;
import t3.utils.bookmarks.QueryFolderActions;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.SizedTrayDialog;

/**
 * Edits a saved query (its name, folder and text) or renames a folder, and can delete it. The
 * outcome is read from {@link #getResult()} and {@link #isDeleted()} after it closes. A blank name
 * is refused; a read-only query can only be looked at.
 */
public class BookmarkEditorDialog extends SizedTrayDialog implements FolderListProvider {

    /**
     * Offset from CLIENT_ID to stay clear of JFace's standard button ids, so buttonPressed can
     * route it separately.
     */
    private static final int DELETE_ID = IDialogConstants.CLIENT_ID + 1;

    private final BookmarkEntry original;
    /**
     * Taken once from the registry when the dialog is built, and returned by getFolders.
     */
    private final List<QueryResource> folders;
    private Text nameText;
    private Combo folderCombo;
    private JsonTextEditor textEditor;
    /**
     * Stays BOOKMARK_NOT_SAVED when the dialog is cancelled or closed without saving.
     */
    private BookmarkSaveStatus result = BookmarkSaveStatus.BOOKMARK_NOT_SAVED;
    private boolean deleted;

    public BookmarkEditorDialog(Shell parentShell, BookmarkEntry entry) {
        super(parentShell, "BookmarkEditorDialog_", true);
        this.original = entry;
        this.folders = FolderRegistry.INSTANCE.getAllFolders();
        setDialogSize(600, 480);
    }

    public BookmarkEntry getEntry() {
        return original;
    }

    /** The outcome: saved (changed or not), not saved, or locked. */
    public BookmarkSaveStatus getResult() {
        return result;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public List<?> getFolders() {
        return folders;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // A folder is titled for renaming, while a query's title carries its display name.
        newShell.setText(original == null ? "Edit" : (original.isFolder() ? "Rename folder" : "Edit " + original.getDisplayName()));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        new Label(area, SWT.NONE).setText("Name:");
        nameText = new Text(area, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A null name shows as an empty field, which updateButtons then treats as blank.
        nameText.setText(original.getName() == null ? "" : original.getName());
        // Every edit checks the name again, so Save stays disabled while the name is blank.
        nameText.addModifyListener(e -> updateButtons());
        // Folders have only a name; the location, the query label and the editor exist for queries
        // only, so folderCombo and textEditor stay null for a folder.
        if (!original.isFolder()) {
            new Label(area, SWT.NONE).setText("Location:");
            folderCombo = new Combo(area, SWT.READ_ONLY | SWT.DROP_DOWN);
            folderCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            // Preselects the folder the query belongs to now.
            selectAssignedResource(folderCombo, FolderRegistry.INSTANCE.getFolderResource(original.getFolderId()));

            Label textLabel = new Label(area, SWT.NONE);
            textLabel.setText("Query:");
            textLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
            // Queries of the SQL type get the SQL language; every other type is edited as JSON.
            EditorLanguage language = SqlQueryType.typeId().equals(original.getType()) ? EditorLanguage.SQL : EditorLanguage.JAVA_JSON;
            textEditor = new JsonTextEditor(area, SWT.NONE, language, JsonTextEditor.EDITABLE | JsonTextEditor.LINE_NUMBERS);
            textEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
            textEditor.setText(original.getQueryText());
            // Marks the loaded text as unchanged.
            textEditor.setDirty(false);
            textEditor.setEditable(!original.isReadOnly());
        }
        // For a read-only entry the name is fixed, and a note spanning both columns explains the
        // lock.
        if (original.isReadOnly()) {
            nameText.setEditable(false);
            Label lock = new Label(area, SWT.WRAP);
            lock.setText("This query is read-only; remove the lock to change it.");
            lock.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        }
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, DELETE_ID, "&Delete", false);
        createButton(parent, IDialogConstants.OK_ID, "&Save", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // Runs after the buttons exist; getButton returns null for a button not yet created, which
        // the null checks in updateButtons cover.
        updateButtons();
    }

    private void updateButtons() {
        Button save = getButton(IDialogConstants.OK_ID);
        if (save != null) {
            // Save needs an unlocked entry and a name that is not only whitespace; e.g. "  " keeps
            // it disabled.
            save.setEnabled(!original.isReadOnly() && !nameText.getText().isBlank());
        }
        Button delete = getButton(DELETE_ID);
        if (delete != null) {
            delete.setEnabled(!original.isReadOnly());
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Delete is handled here; every other id goes to the JFace default, which calls okPressed
        // or cancelPressed.
        if (buttonId == DELETE_ID) {
            deletePressed();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    private void deletePressed() {
        // The confirmation names the target, and for a folder it warns that everything inside goes
        // too.
        String what = original.isFolder() ? "the folder \"" + original.getName() + "\" and everything in it"
                : "\"" + original.getName() + "\"";
        if (!MessageDialogs.confirmOk(getShell(), "Delete", "Are you sure you want to delete " + what + "?")) {
            return;
        }
        // The dialog closes only when the registry reports a removal; if it reports none, the
        // dialog stays open without a message and deleted stays false.
        deleted = FolderRegistry.INSTANCE.remove(original.getId());
        if (deleted) {
            result = BookmarkSaveStatus.BOOKMARK_DELETED;
            // The return code is CANCEL; the delete is reported through isDeleted and getResult
            // instead.
            setReturnCode(Window.CANCEL);
            close();
        }
    }

    @Override
    protected void okPressed() {
        // Stripped, so surrounding spaces are not saved; e.g. " Daily " becomes "Daily".
        String name = nameText.getText().strip();
        if (name.isEmpty()) {
            MessageDialogs.showWarningMessage(getShell(), "Name is empty", "Please enter a name.");
            return;
        }
        // The same length limit applies to queries and folders; only the wording of the message
        // differs.
        if (name.length() > QueryFolderActions.MAX_FOLDER_NAME_LENGTH) {
            MessageDialogs.showErrorMessage(getShell(), "Name is too long", QueryFolderActions.buildNameTooLongMessage(
                    original.isFolder() ? "folder" : "query"));
            return;
        }
        // Edits go into a copy, so the original stays intact for the update call and the
        // comparisons below.
        BookmarkEntry updated = copyOf(original);
        updated.setName(name);
        if (!original.isFolder()) {
            UUID folderId = assignedResourceId(folderCombo);
            // When no folder is chosen, the query keeps the folder it had.
            updated.setFolderId(folderId == null ? original.getFolderId() : folderId);
            updated.setQueryText(textEditor.getText());
        }
        // The modification time is refreshed only if the name, the query content as isSameAs
        // judges it, or the folder changed; a save with no changes keeps the old time.
        if (!Objects.equals(updated.getName(), original.getName()) || !updated.isSameAs(original)
                || !Objects.equals(updated.getFolderId(), original.getFolderId())) {
            updated.updateModified();
        }
        result = FolderRegistry.INSTANCE.update(original, updated);
        // On failure the dialog stays open so the edits are not lost, and result keeps the failed
        // status.
        if (!result.isSaved()) {
            MessageDialogs.showErrorMessage(getShell(), "Saving failed", "The changes could not be saved.");
            return;
        }
        super.okPressed();
    }

    private static BookmarkEntry copyOf(BookmarkEntry entry) {
        // A folder is copied as a new Folder, and a query through FolderRegistry.newQuery with the
        // same text, type and creation time.
        BookmarkEntry copy = entry.isFolder() ? new t3.eldanex.gui.folders.Folder(entry.getName(), entry.getCreated())
                : FolderRegistry.newQuery(entry.getQueryText(), entry.getType(), entry.getCreated());
        // The id is kept, so the copy stands for the same entry rather than a new one.
        copy.setId(entry.getId());
        copy.setName(entry.getName());
        copy.setParentId(entry.getParentId());
        copy.setTarget(entry.getTarget());
        copy.setModified(entry.getModified());
        copy.setModifiedBy(entry.getModifiedBy());
        copy.setReadOnly(entry.isReadOnly());
        return copy;
    }
}
