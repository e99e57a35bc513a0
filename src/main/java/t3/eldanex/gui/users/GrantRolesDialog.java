/*
 * Hosts a RolesPanel for the connection and returns the roles checked in it when the action button
 * is pressed. The panel puts itself into the shared ViewHolder while the dialog area is built, and
 * that is how okPressed reaches it. setActionLabel must be called before open, because the shell
 * title and the OK button read the label when they are created.
 */
package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.utils.connman.Connection;
import t3.utils.query.RoleManager;
import t3.utils.query.role.Role;

/**
 * Lets the user check roles of the connection (e.g. to grant them); the OK button carries the
 * action's label.
 */
class GrantRolesDialog extends Dialog {

    private final RoleManager roleManager;
    private final Connection connection;
    private final String database;
    private final ViewHolder holder = new ViewHolder();
    /**
     * Defaults to OK; for example, a label Grant gives the title Grant Roles - db and a button
     * named Grant.
     */
    private String actionLabel = IDialogConstants.OK_LABEL;
    private List<Role> selectedRoles = new ArrayList<>();

    GrantRolesDialog(Shell parent, RoleManager roleManager, Connection connection, String database) {
        super(parent);
        this.roleManager = roleManager;
        this.connection = connection;
        this.database = database;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    void setActionLabel(String label) {
        this.actionLabel = label;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(actionLabel + " Roles - " + database);
        shell.setSize(520, 480);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        RolesPanel panel = new RolesPanel(area, roleManager, connection, holder);
        panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Starts the background read; the table stays empty until it finishes.
        panel.refresh();
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, actionLabel, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // Read before super.okPressed closes the dialog and disposes the table.
        selectedRoles = holder.view.getCheckedRoles();
        super.okPressed();
    }

    /** The roles checked when the dialog was closed with the action button. */
    List<Role> getSelectedRoles() {
        // An empty list when the dialog was cancelled before any press of the action button.
        return selectedRoles;
    }
}
