/*
 * Extends CollectionSelectionDialog, resolving the current target's connection before the base is
 * built so the tree starts there. After create, an optional title set with setDialogTitle replaces
 * the shell text. getSelection packs the chosen connection, database and collection into a
 * TargetResult.
 */
package t3.utils.export.dialogs.target;

import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.export.destination.TargetInfo;
import t3.utils.export.destination.TargetResult;
import t3.utils.export.importer.CollectionSelectionDialog;

/**
 * Picks the collection an import writes to, starting on the connection of the current target.
 */
public class TargetSelectionDialog extends CollectionSelectionDialog {

    private final DialogMode mode;
    private String title;

    /**
     * @param source the source of the import, when it is a collection; null otherwise
     */
    public TargetSelectionDialog(Shell shell, Object source, TargetInfo current, DialogMode mode) {
        // openConnection is static because it runs as a constructor argument, before this instance
        // exists.
        super(shell, openConnection(current));
        this.mode = mode;
    }

    private static Connection openConnection(TargetInfo current) {
        // A null target or a target without a connection id opens the dialog with no connection.
        if (current == null || current.getConnectionId() == null) {
            return null;
        }
        return AppWindow.getInstance().getMongoApp().findConnection(current.getConnectionId(), false);
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public DialogMode getMode() {
        return mode;
    }

    @Override
    public void create() {
        super.create();
        // The title must be applied after super.create, once the shell exists. If setDialogTitle
        // was never called, the text the base sets stays.
        if (title != null) {
            getShell().setText(title);
        }
    }

    /** The picked collection; call after open() returned OK. */
    public TargetResult getSelection() {
        // With no connection, the id is null; the database and name come from the base dialog's
        // current selection.
        return new TargetResult(getConnection() == null ? null : getConnection().getId(), getSelectedDatabase(),
                getSelectedName());
    }
}
