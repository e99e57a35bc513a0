/*
 * Shows the roles of one database in a table and offers buttons to create, drop and change them.
 * create builds the panel and starts the first read. refresh reads the roles on a worker thread
 * and hands the result to runAsync, where show fills the table. Every change goes through change,
 * which runs the server call, reports a refusal and then reads the roles again, so the table
 * follows the server after each action.
 */
package t3.eldanex.gui.users;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.query.RoleManager;
import t3.utils.query.role.Role;
import t3.utils.swt.tabs.DocumentTab2;

/**
 * The roles of a database (Manage Roles): each role with its database, the roles it inherits and
 * the number of privileges it grants, read with rolesInfo; built-in roles can be shown as well.
 */
public class UsersPanel extends DocumentTab2 implements RolesTab {

    private final RoleManager roleManager;
    private final String database;
    private final Table table;
    private final Button builtinCheck;
    private final Label status;

    private UsersPanel(Composite parent, AppWindow appWindow, Connection connection, String database) {
        super(parent, SWT.NONE, connection);
        this.roleManager = new RoleManager();
        this.database = database;
        // Two columns: the checkbox and the Refresh button share the first row, while the action
        // bar, the table and the status span both.
        setLayout(new GridLayout(2, false));

        builtinCheck = new Button(this, SWT.CHECK);
        builtinCheck.setText("Show built-in roles");
        // Toggling built-in roles reads the list again, since the choice is passed to the server
        // query.
        builtinCheck.addListener(SWT.Selection, e -> refresh());
        Button refreshButton = new Button(this, SWT.PUSH);
        refreshButton.setText("Refresh");
        refreshButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        refreshButton.addListener(SWT.Selection, e -> refresh());
        createRoleActions(this);

        // Single selection (no SWT.MULTI), so selectedRole sees at most one row.
        table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        for (String title : new String[] {"Role", "Database", "Inherited roles", "Privileges"}) {
            new TableColumn(table, SWT.NONE).setText(title);
        }

        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    }

    /** Makes the roles view of the database in the parent and starts reading the roles. */
    public static UsersPanel create(Composite parent, AppWindow appWindow, Connection connection, String database) {
        UsersPanel panel = new UsersPanel(parent, appWindow, connection, database);
        // The first read starts here, after construction, so the widgets it fills already exist.
        panel.refresh();
        return panel;
    }

    @Override
    public String getDatabaseName() {
        return database;
    }

    /** Reads the roles again in the background. */
    public void refresh() {
        Connection connection = getConnection();
        // Nothing is read without a connection or after the panel is disposed.
        if (connection == null || isDisposed()) {
            return;
        }
        // The checkbox is read here on the UI thread; the worker gets only the boolean.
        boolean builtin = builtinCheck.getSelection();
        status.setText("Reading roles...");
        Thread worker = new Thread(() -> {
            try {
                List<Role> roles = roleManager.fetchRoles(connection, database, true, builtin);
                // Widgets are not touched from the worker; the roles and any failure are passed to
                // runAsync.
                runAsync(() -> show(roles));
            } catch (RuntimeException e) {
                Logger.warn(e, "Reading the roles of {} failed", database);
                runAsync(() -> status.setText("Failed: " + e.getMessage()));
            }
        }, "Roles");
        // A daemon thread does not keep the application running while a read is pending.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Joins the inherited roles with commas: a Role as name@database, anything else by
     * String.valueOf, for example reader@sales, writer@sales; a null list gives an empty string.
     */
    private static String inheritedRoles(Role role) {
        StringBuilder text = new StringBuilder();
        if (role.getRoles() != null) {
            for (Object inherited : role.getRoles()) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(inherited instanceof Role r ? r.getName() + "@" + r.getDatabase() : String.valueOf(inherited));
            }
        }
        return text.toString();
    }

    private void show(List<Role> roles) {
        // The panel may be closed while the worker was reading.
        if (table.isDisposed()) {
            return;
        }
        table.removeAll();
        for (Role role : roles) {
            TableItem item = new TableItem(table, SWT.NONE);
            // String.valueOf shows a missing name or database as the text null instead of failing.
            item.setText(0, String.valueOf(role.getName()));
            item.setText(1, String.valueOf(role.getDatabase()));
            item.setText(2, inheritedRoles(role));
            // Counts the privileges, zero when the list is null.
            item.setText(3, Integer.toString(role.getPrivileges() == null ? 0 : role.getPrivileges().size()));
            item.setData(role);
        }
        for (TableColumn column : table.getColumns()) {
            column.pack();
        }
        status.setText(roles.size() + " roles");
    }

    /** The buttons that create and drop roles and change the roles a role inherits. */
    private void createRoleActions(Composite parent) {
        Composite actions = new Composite(parent, SWT.NONE);
        actions.setLayout(new org.eclipse.swt.layout.RowLayout(SWT.HORIZONTAL));
        actions.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        addAction(actions, "Create Role...", this::createRole);
        addAction(actions, "Grant Roles...", () -> changeInheritedRoles(true));
        addAction(actions, "Revoke Roles...", () -> changeInheritedRoles(false));
        addAction(actions, "Drop Role", this::dropRole);
    }

    private static void addAction(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> action.run());
    }

    private Role selectedRole() {
        TableItem[] selection = table.getSelection();
        // Returns the first selected row's Role, or null when nothing is selected.
        return selection.length == 0 ? null : (Role) selection[0].getData();
    }

    /** Runs a change of the roles on the server, shows a failure and reads the roles again. */
    private void change(String title, Runnable work) {
        try {
            work.run();
        } catch (RuntimeException e) {
            t3.utils.gui.dialogs.MessageDialogs.showErrorWithThrowable(getShell(), title, "The server refused the change:", e);
        }
        // The roles are read again after a failure too, so the table shows what the server kept.
        refresh();
    }

    private void createRole() {
        CreateRoleDialog dialog = new CreateRoleDialog(getShell(), database);
        // Nothing reaches the server unless the dialog ends with OK.
        if (dialog.open() == org.eclipse.jface.window.Window.OK) {
            change("Create Role", () -> roleManager.createRole(getConnection(), database, dialog.getRole()));
        }
    }

    private void dropRole() {
        Role role = selectedRole();
        // Needs a selected role and a Yes to the confirmation; otherwise nothing happens.
        if (role == null || !t3.utils.gui.dialogs.MessageDialogs.confirmYesNo(getShell(), "Drop Role",
                "Drop role \"" + role.getName() + "\"?")) {
            return;
        }
        change("Drop Role", () -> roleManager.dropRole(getConnection(), role));
    }

    /** Grants roles to the selected role, or revokes them from it, chosen from the roles of the connection. */
    private void changeInheritedRoles(boolean grant) {
        Role role = selectedRole();
        if (role == null) {
            return;
        }
        GrantRolesDialog dialog = new GrantRolesDialog(getShell(), roleManager, getConnection(), database);
        dialog.setActionLabel(grant ? "Grant" : "Revoke");
        // A cancelled dialog or an empty choice ends here, without a server call or a refresh.
        if (dialog.open() != org.eclipse.jface.window.Window.OK || dialog.getSelectedRoles().isEmpty()) {
            return;
        }
        // The same dialog serves both directions; grant decides which call is made inside change.
        change(grant ? "Grant Roles" : "Revoke Roles", () -> {
            if (grant) {
                roleManager.grantRolesToRole(getConnection(), role, dialog.getSelectedRoles());
            } else {
                roleManager.revokeRolesFromRole(getConnection(), role, dialog.getSelectedRoles());
            }
        });
    }
}
