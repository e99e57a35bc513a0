/*
 * Collection picker for a collection import that opens on the connection of the current choice, if
 * one is open or can be found. In TARGET mode it refuses to close on OK when the picked collection
 * is the import's source: same connection id, database and collection name. getSelection turns the
 * picked connection, database and collection into an ImportSelection for the caller.
 */
package t3.utils.export.browse.dialog;

import java.util.Objects;

import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.export.importer.CollectionSelectionDialog;
import t3.utils.export.location.ImportSelection;
import t3.utils.export.source.TaskPanelBase;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.model.CollectionRef;

/**
 * Picks the source or target collection of a collection import. Starts on the connection of the
 * current choice; as a target, the source collection itself is refused.
 */
public class ImportSourceDialog extends CollectionSelectionDialog {

    private final TaskPanelBase source;
    private final SelectionMode mode;
    /**
     * Optional; when null the shell keeps the title the base dialog sets.
     */
    private String title;

    public ImportSourceDialog(Shell shell, TaskPanelBase source, CollectionRef current, SelectionMode mode) {
        super(shell, openConnection(current));
        this.source = source;
        this.mode = mode;
    }

    /**
     * Returns null when there is no current choice or it has no connection id, and the base dialog
     * then starts without a connection.
     */
    private static Connection openConnection(CollectionRef current) {
        if (current == null || current.getConnectionId() == null) {
            return null;
        }
        return AppWindow.getInstance().getMongoApp().findConnection(current.getConnectionId(), false);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void create() {
        // The title can only be set after super.create() has built the shell.
        super.create();
        if (title != null) {
            getShell().setText(title);
        }
    }

    @Override
    protected void okPressed() {
        // Returns without calling super.okPressed(), so the dialog stays open and the user can
        // pick another collection. All three parts must match; the same collection name in another
        // database is allowed.
        if (mode == SelectionMode.TARGET && source != null && getConnection() != null
                && Objects.equals(source.getConnectionId(), getConnection().getId())
                && Objects.equals(source.getDatabase(), getSelectedDatabase())
                && Objects.equals(source.getCollection(), getSelectedName())) {
            MessageDialogs.showWarning(getShell(), "Invalid import target",
                    "The target of a collection import cannot be the same as the source.");
            return;
        }
        super.okPressed();
    }

    /** The picked collection; call after open() returned OK. */
    public ImportSelection getSelection() {
        // The connection id is null when no connection is picked; the database and name come
        // straight from the base dialog.
        return new ImportSelection(getConnection() == null ? null : getConnection().getId(), getSelectedDatabase(),
                getSelectedName());
    }
}
