/*
 * Collects a connection, a database name and a collection name, and turns them into a
 * TargetCollection on OK. createDialogArea fills the combo from the connection manager, skips
 * folders, and keeps a parallel list so a combo index maps straight to a ConnectionConfig. The
 * initial target preselects its connection and fills both texts. okPressed keeps the dialog open
 * until all three are given.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.transform.TargetCollection;

/**
 * Picks a collection for data masking: the connection (fixed while locked), the database and the collection.
 * open gives 0 for OK, getResult the collection picked.
 */
public class TargetDialog extends Dialog {

    private final TargetDialogMode mode;
    private final TargetCollection initial;
    /**
     * Holds the same order as the combo's items; okPressed relies on this to turn the selection
     * index into a connection id.
     */
    private final List<ConnectionConfig> connections = new ArrayList<>();
    /**
     * Locked by default. Since only createDialogArea reads it, setLocked takes effect only when
     * called before open.
     */
    private boolean locked = true;
    private Combo connectionCombo;
    private Text databaseText;
    private Text collectionText;
    private TargetCollection result;

    public TargetDialog(Shell shell, TargetDialogMode mode, TargetCollection initial) {
        super(shell);
        this.mode = mode;
        this.initial = initial;
    }

    /** Locked, the connection can't be changed. */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(mode.getTitle());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        new Label(area, SWT.NONE).setText("Connection:");
        connectionCombo = new Combo(area, SWT.READ_ONLY);
        for (ConnectionConfig config : ConnectionManager.getInstance().getConnections()) {
            if (!config.isFolder()) {
                connections.add(config);
                connectionCombo.add(config.getDisplayName());
                if (initial != null && config.getId().equals(initial.getConnectionId())) {
                    // Selects the entry just added. If the initial connection isn't listed,
                    // nothing is selected.
                    connectionCombo.select(connections.size() - 1);
                }
            }
        }
        // Locking only disables the combo; the database and collection stay editable.
        connectionCombo.setEnabled(!locked);
        connectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        new Label(area, SWT.NONE).setText("Database:");
        databaseText = new Text(area, SWT.BORDER);
        // A null initial target, or a null catalog or schema, leaves the field empty.
        databaseText.setText(initial == null || initial.getCatalog() == null ? "" : initial.getCatalog());
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = 260;
        databaseText.setLayoutData(data);
        new Label(area, SWT.NONE).setText("Collection:");
        collectionText = new Text(area, SWT.BORDER);
        collectionText.setText(initial == null || initial.getSchema() == null ? "" : initial.getSchema());
        collectionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return area;
    }

    @Override
    protected void okPressed() {
        String database = databaseText.getText().trim();
        String collection = collectionText.getText().trim();
        int index = connectionCombo.getSelectionIndex();
        // index is -1 when no connection is selected. The error is shown, and returning without
        // super.okPressed keeps the dialog open for another try.
        if (database.isEmpty() || collection.isEmpty() || index < 0) {
            org.eclipse.jface.dialogs.MessageDialog.openError(getShell(), mode.getTitle(),
                    "Choose a connection and enter the database and the collection.");
            return;
        }
        // The trimmed database and collection names are used.
        result = TargetCollection.of(connections.get(index).getId(), database, collection);
        super.okPressed();
    }

    /** The collection picked; null when the dialog was cancelled. */
    public TargetCollection getResult() {
        return result;
    }
}
