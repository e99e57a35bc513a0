/*
 * Builds a name field, an optional collection field and one check box per action. On Create it
 * turns them into a Role of the given database. okPressed validates the input, builds the role and
 * only then closes; getRole returns the role afterwards. A role with no action checked gets no
 * privilege.
 */
package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.query.role.Privilege;
import t3.utils.query.role.ResourcePattern;
import t3.utils.query.role.Role;

/**
 * Defines a new role of a database: its name and the actions it allows on one collection (or on the
 * whole database when no collection is given).
 */
class CreateRoleDialog extends Dialog {

    /**
     * This order sets both the order of the check boxes and the order of the actions in the
     * privilege.
     */
    private static final String[] ACTIONS = {"find", "insert", "update", "remove", "createIndex", "dropIndex",
            "createCollection", "dropCollection", "listCollections", "listIndexes", "collStats", "dbStats"};

    private final String database;
    private Text nameField;
    private Text collectionField;
    private final List<Button> actionChecks = new ArrayList<>();
    private Role role;

    CreateRoleDialog(Shell parent, String database) {
        super(parent);
        this.database = database;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Create Role - " + database);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        new Label(area, SWT.NONE).setText("Role name:");
        nameField = new Text(area, SWT.BORDER);
        nameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        new Label(area, SWT.NONE).setText("Collection:");
        collectionField = new Text(area, SWT.BORDER);
        // Hint text only; the field's text is passed on trimmed, even when it is empty.
        collectionField.setMessage("all collections of " + database);
        collectionField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Group actions = new Group(area, SWT.NONE);
        actions.setText("Allowed actions");
        // Three equal columns lay the twelve actions out in four rows.
        actions.setLayout(new GridLayout(3, true));
        actions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        for (String action : ACTIONS) {
            Button check = new Button(actions, SWT.CHECK);
            check.setText(action);
            // The action name is kept as data, so okPressed reads it from there rather than from
            // the button label.
            check.setData(action);
            actionChecks.add(check);
        }
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Create", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        String name = nameField.getText().trim();
        if (name.isEmpty()) {
            MessageDialogs.showErrorMessage(getShell(), "Create Role", "The role name must not be empty.");
            // Returning before super.okPressed keeps the dialog open for correction; a name of
            // only spaces also counts as empty.
            return;
        }
        List<String> allowed = new ArrayList<>();
        for (Button check : actionChecks) {
            if (check.getSelection()) {
                allowed.add((String) check.getData());
            }
        }
        role = new Role(name, database);
        // For example, name reporter with find and listIndexes checked gives reporter on this
        // database with one privilege whose actions are [find, listIndexes].
        if (!allowed.isEmpty()) {
            Privilege privilege = new Privilege(ResourcePattern.forCollection(database, collectionField.getText().trim()));
            privilege.setActions(allowed);
            // Copied into an ArrayList, so the role holds a list that can still be changed, unlike
            // the one from List.of.
            role.setPrivileges(new ArrayList<>(List.of(privilege)));
        }
        super.okPressed();
    }

    /** The role defined, once the dialog closed with Create. */
    Role getRole() {
        // Null when the dialog was cancelled or closed without Create.
        return role;
    }
}
