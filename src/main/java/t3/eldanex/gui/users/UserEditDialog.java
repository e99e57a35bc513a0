/*
 * Shows a user's name, password and roles and writes them to the server. Callers set the
 * connection and database with setContext before opening, and for an existing user they also pass
 * the user with setUser. The dialog then edits that same DbUser in place, and getUser returns it.
 * Role grants and revokes change only the model and the table until OK. OK checks the fields,
 * builds the user document, and calls insertUser for a new user or replaceUser for an existing
 * one, staying open if the server refuses.
 */
package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.query.RoleManager;
import t3.utils.query.role.DbUser;
import t3.utils.query.role.Role;
import t3.utils.shell.json.parser.JsonParser2;

/**
 * Adds a user to a database or edits one: name, password (shown or masked; kept unless changed
 * when editing) and roles (granted from the roles of the connection, revoked from the list).
 * OK writes the user with createUser or updateUser and closes only when the server accepted it.
 */
public class UserEditDialog extends Dialog {

    /**
     * Decides the mode throughout: a new user with an editable name and a required password, or an
     * existing one with a fixed name and an optional new password.
     */
    private final boolean standalone;
    private final RoleManager roleManager;
    private Connection connection;
    private String database;

    /**
     * Starts as an empty user for the add mode; setUser replaces it.
     */
    protected DbUser model = new DbUser();
    Text nameField;
    Text valueField;
    /**
     * The masking character the password field starts with, read just after the field is made.
     */
    char echoChar;
    Table userTable;
    private Button changePasswordCheck;

    /**
     * @param standalone true to add a new user, false to edit the one given with setUser
     */
    public UserEditDialog(Shell parent, boolean standalone, RoleManager roleManager) {
        super(parent);
        this.standalone = standalone;
        this.roleManager = roleManager;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    public void setContext(Connection connection, String database) {
        this.connection = connection;
        this.database = database;
    }

    public void setUser(DbUser user) {
        this.model = user;
    }

    public DbUser getUser() {
        return model;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(standalone ? "Add User" : "Edit User");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(3, false));

        new Label(area, SWT.NONE).setText("User name:");
        nameField = new Text(area, SWT.BORDER);
        nameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        nameField.setText(model.getName());
        // An existing user keeps its name: the server has no command to rename a user.
        nameField.setEditable(standalone);

        if (!standalone) {
            new Label(area, SWT.NONE);
            // The checkbox exists only when editing; updateFields treats its absence as the add
            // mode.
            changePasswordCheck = new Button(area, SWT.CHECK);
            changePasswordCheck.setText("Change password");
            changePasswordCheck.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            changePasswordCheck.addSelectionListener(new EditSelectionListener2(this));
        }
        new Label(area, SWT.NONE).setText("Password:");
        valueField = new Text(area, SWT.BORDER | SWT.PASSWORD);
        valueField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        echoChar = valueField.getEchoChar();
        ToolBar toolBar = new ToolBar(area, SWT.FLAT);
        ToolItem toggle = new ToolItem(toolBar, SWT.PUSH);
        toggle.setImage(IconRegistry.getImage(IconKey.ShowPassword));
        toggle.setToolTipText("Show or hide the password");
        toggle.addSelectionListener(new TogglePasswordListener(this, toggle));

        Label rolesLabel = new Label(area, SWT.NONE);
        rolesLabel.setText("Roles:");
        rolesLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        userTable = new Table(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL);
        userTable.setHeaderVisible(true);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
        tableData.heightHint = 180;
        tableData.widthHint = 420;
        userTable.setLayoutData(tableData);
        new TableColumn(userTable, SWT.NONE).setText("Role");
        new TableColumn(userTable, SWT.NONE).setText("Database");
        Menu menu = new Menu(userTable);
        userTable.setMenu(menu);
        menu.addMenuListener(new RevokeRolesMenuListener(this, menu));

        Button grantButton = new Button(area, SWT.PUSH);
        grantButton.setText("Grant Roles...");
        grantButton.addListener(SWT.Selection, e -> grantRoles());
        Button revokeButton = new Button(area, SWT.PUSH);
        revokeButton.setText("Revoke Roles");
        revokeButton.addListener(SWT.Selection, e -> revokeSelectedRoles());

        // The table is filled and the password field's state set only after every widget exists.
        showRoles();
        updateFields();
        return area;
    }

    /** The password can be typed for a new user, or for an existing one once "Change password" is on. */
    void updateFields() {
        // For example, when editing with the box cleared, the field is disabled and emptied, so OK
        // sends no password.
        boolean passwordEditable = standalone || (changePasswordCheck != null && changePasswordCheck.getSelection());
        valueField.setEnabled(passwordEditable);
        if (!passwordEditable) {
            valueField.setText("");
        }
    }

    private void showRoles() {
        // The table is rebuilt from the model each time, so it mirrors the model's roles in their
        // order.
        userTable.removeAll();
        for (Role role : model.getRoles()) {
            TableItem item = new TableItem(userTable, SWT.NONE);
            item.setText(new String[] {role.getName(), role.getDatabase()});
            item.setImage(role.getRoleIcon());
            // Each row keeps its Role as data; revokeSelectedRoles reads it back.
            item.setData(role);
        }
        for (TableColumn column : userTable.getColumns()) {
            column.pack();
        }
    }

    private void grantRoles() {
        GrantRolesDialog dialog = new GrantRolesDialog(getShell(), roleManager, connection, database);
        dialog.setActionLabel("Grant");
        // A cancelled dialog leaves the roles as they were.
        if (dialog.open() != OK) {
            return;
        }
        for (Role role : dialog.getSelectedRoles()) {
            // Roles the user already has are skipped, so granting twice adds no duplicate; a fresh
            // Role with only name and database is added.
            if (!model.hasRole(role)) {
                model.addRole(new Role(role.getName(), role.getDatabase()));
            }
        }
        showRoles();
    }

    /** Takes the roles selected in the table off the user. */
    void revokeSelectedRoles() {
        List<Role> revoked = new ArrayList<>();
        for (TableItem item : userTable.getSelection()) {
            revoked.add((Role) item.getData());
        }
        // Only the model changes; the server sees it when OK is pressed.
        model.removeRoles(revoked);
        showRoles();
    }

    /**
     * The user as a document (name, database, roles), read back into a document field; null when
     * it cannot be read, with the error shown when showErrors is set.
     */
    protected DocumentField readDocument(boolean showErrors) {
        List<Document> roles = new ArrayList<>();
        for (Role role : model.getRoles()) {
            roles.add(new Document("role", role.getName()).append("db", role.getDatabase()));
        }
        // The name comes from the field and the database from the context, because okPressed
        // updates the model only after this document is read.
        Document user = new Document("user", nameField.getText().trim()).append("db", database).append("roles", roles);
        try {
            // A round trip through JSON: the BSON document is printed with toJson and parsed again
            // by JsonParser2.
            return new JsonParser2().parse(user.toJson(), false);
        } catch (Exception e) {
            Logger.warn(e, "The user document could not be read");
            if (showErrors) {
                MessageDialogs.showErrorWithThrowable(getShell(), "User", "The user document could not be read.", e);
            }
            return null;
        }
    }

    @Override
    protected void okPressed() {
        String name = nameField.getText().trim();
        // The checks run in this order, and each failure keeps the dialog open with nothing
        // changed.
        if (name.isEmpty()) {
            MessageDialogs.showErrorMessage(getShell(), "User", "The user name must not be empty.");
            return;
        }
        String password = valueField.getText();
        // A new user must get a password; an existing one may keep its own, which shows as an
        // empty field.
        if (standalone && password.isEmpty()) {
            MessageDialogs.showErrorMessage(getShell(), "User", "Please enter a password for the new user.");
            return;
        }
        DocumentField document = readDocument(true);
        if (document == null) {
            return;
        }
        // The model is changed only once every check has passed and the document has been read.
        model.setName(name);
        model.setDatabase(database);
        model.setDocument(document);
        // The password rides in the description for the server call; an empty field gives null,
        // meaning no new password.
        model.setDescription(password.isEmpty() ? null : password);
        try {
            if (standalone) {
                roleManager.insertUser(connection, database, model);
            } else {
                roleManager.replaceUser(connection, database, model);
            }
        } catch (RuntimeException e) {
            MessageDialogs.showErrorWithThrowable(getShell(), standalone ? "Add User" : "Edit User",
                    "The server refused the user:", e);
            return;
        } finally {
            // The password is sent once and not kept with the user shown in the tab.
            model.setDescription(null);
        }
        // Reached only after the server call returned without an exception.
        setReturnCode(OK);
        close();
    }

    @Override
    protected void cancelPressed() {
        super.cancelPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button is labelled Add or Save by the mode and is the default button.
        createButton(parent, IDialogConstants.OK_ID, standalone ? "Add" : "Save", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
}
