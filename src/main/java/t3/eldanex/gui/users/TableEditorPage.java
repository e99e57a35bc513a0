/*
 * Builds one group per pending user, offering overwrite or rename for a duplicate name, a choice
 * to create missing roles or take them off, and a skip box, with one password panel under all
 * groups. Callers give the connection with configure, the users with setItems and the shared undo
 * list with setUndoActions before the dialog opens. On OK every row is checked first, then applied
 * in order. The choices land in the PendingUser fields, missing roles are created on the server at
 * once, and each change appends its undo to the list.
 */
package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.query.RoleManager;
import t3.utils.query.role.DbUser;
import t3.utils.query.role.Role;

/**
 * Asks what to do with pasted users that cannot be inserted as they are: a user whose name exists
 * overwrites it, is pasted under another name or is skipped; roles missing on the connection are
 * created (empty) or taken off the user. Changes made here are undone by the undo actions when the
 * paste is cancelled later.
 */
class TableEditorPage extends Dialog {

    /** The choices made for one user. */
    private static final class Row {
        PendingUser pending;
        PendingEdit edit;
        /**
         * Widgets of a choice stay null when the user lacks that problem; apply tells the kinds of
         * row apart by these nulls.
         */
        Button overwrite;
        Button rename;
        Text newName;
        Button skip;
        Button createRoles;
    }

    private Connection connection;
    private String database;
    private RoleManager roleManager;
    private List<PendingUser> items = new ArrayList<>();
    /**
     * Shared with the caller through setUndoActions; apply and createRoles append to it, so
     * created roles and removed roles can be undone.
     */
    private LinkedList<Runnable> undoActions = new LinkedList<>();
    private final List<Row> rows = new ArrayList<>();

    TableEditorPage(Shell parent) {
        super(parent);
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    void configure(Connection connection, String database, RoleManager roleManager) {
        this.connection = connection;
        this.database = database;
        this.roleManager = roleManager;
    }

    void setItems(List<PendingUser> items) {
        this.items = items;
    }

    void setUndoActions(LinkedList<Runnable> undoActions) {
        this.undoActions = undoActions;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Paste Users - " + database);
        // A fixed size replaces the size computed from the content; the rows scroll inside it.
        shell.setSize(620, 560);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Label message = new Label(area, SWT.WRAP);
        message.setText("Some of the pasted users cannot be inserted as they are. Choose what to do with them.");
        message.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        ScrolledComposite scroll = new ScrolledComposite(area, SWT.V_SCROLL | SWT.BORDER);
        scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Composite content = new Composite(scroll, SWT.NONE);
        content.setLayout(new GridLayout(1, false));
        List<PendingEdit> edits = new ArrayList<>();
        for (PendingUser pending : items) {
            Row row = createRow(content, pending);
            rows.add(row);
            edits.add(row.edit);
        }
        scroll.setContent(content);
        scroll.setExpandHorizontal(true);
        scroll.setExpandVertical(true);
        // The minimum size must be measured after every row is added; it is what makes the
        // vertical scroll bar appear once the groups outgrow the dialog.
        scroll.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        // Gets every row's edit, so one password covers all pasted users.
        UserEditPanel passwordPanel = new UserEditPanel(area, edits);
        passwordPanel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
        return area;
    }

    private Row createRow(Composite parent, PendingUser pending) {
        Row row = new Row();
        row.pending = pending;
        row.edit = new PendingEdit(pending);
        Group group = new Group(parent, SWT.NONE);
        group.setText(pending.user.getName());
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        for (ValidationProblem problem : pending.getProblems()) {
            Label label = new Label(group, SWT.WRAP);
            label.setText(problem.getText());
            label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        }
        if (pending.getProblems().contains(ValidationProblem.DUPLICATE_NAME)) {
            row.overwrite = radio(group, "Overwrite the existing user", true);
            row.rename = radio(group, "Paste under another name:", false);
            row.rename.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
            row.newName = new Text(group, SWT.BORDER);
            // The suggested new name is the old one plus _copy, for example alice becomes
            // alice_copy; the field starts disabled because overwrite is the preselected choice.
            row.newName.setText(pending.user.getName() + "_copy");
            row.newName.setEnabled(false);
            row.newName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            row.rename.addSelectionListener(new AuthModeSelectionListener(this, row.rename, row.overwrite, row.newName, row.edit));
            row.overwrite.addSelectionListener(new PasswordModeSelectionListener(this, row.overwrite, row.overwrite, row.rename, row.newName));
        }
        if (pending.getProblems().contains(ValidationProblem.NON_EXISTING_ROLE)) {
            // Lists the missing roles as name @ database, joined by commas, for example reader @
            // sales, writer @ hr.
            String missing = pending.getConflictingRoles().stream().map(r -> r.getName() + " @ " + r.getDatabase())
                    .collect(Collectors.joining(", "));
            row.createRoles = new Button(group, SWT.CHECK);
            row.createRoles.setText("Create the missing roles (" + missing + "); otherwise they are taken off the user");
            row.createRoles.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        }
        row.skip = new Button(group, SWT.CHECK);
        row.skip.setText("Skip this user");
        row.skip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return row;
    }

    private static Button radio(Composite parent, String text, boolean selected) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        button.setSelection(selected);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return button;
    }

    @Override
    protected void okPressed() {
        // Every rename is checked before any row is applied, so a blank name stops OK before any
        // role is created or removed.
        for (Row row : rows) {
            if (row.rename != null && row.rename.getSelection() && row.newName.getText().isBlank()) {
                MessageDialogs.showErrorMessage(getShell(), "Paste Users",
                        "Please enter the new name of user " + row.pending.user.getName() + ".");
                return;
            }
        }
        // A failure in a later row leaves earlier rows applied, their roles created and their undo
        // actions already on the list.
        try {
            for (Row row : rows) {
                apply(row);
            }
        } catch (RuntimeException e) {
            MessageDialogs.showErrorWithThrowable(getShell(), "Paste Users", "The missing roles could not be created.", e);
            return;
        }
        // Closes with OK only when every row was applied.
        super.okPressed();
    }

    private void apply(Row row) {
        PendingUser pending = row.pending;
        // A skipped user needs no more confirmation, and its other choices are ignored.
        if (row.skip.getSelection()) {
            pending.needsConfirmation = false;
            return;
        }
        // A non-null overwrite means the row had a duplicate name, and then rename is set too; the
        // two flags are always opposite.
        if (row.overwrite != null) {
            boolean rename = row.rename.getSelection();
            pending.renameRequested = Optional.of(rename);
            pending.overwriteRequested = Optional.of(!rename);
            if (rename) {
                // Only a rename gets a new name, trimmed of surrounding spaces.
                pending.newName = Optional.of(row.newName.getText().trim());
            }
        }
        if (row.createRoles != null) {
            List<Role> missing = pending.getConflictingRoles();
            if (row.createRoles.getSelection()) {
                createRoles(missing);
            } else {
                // Without creating, the roles are taken off the user, and the undo puts the same
                // list back.
                DbUser user = pending.user;
                user.removeRoles(missing);
                undoActions.add(() -> user.addRoles(missing));
            }
        }
    }

    /**
     * Creates the roles (each in its database) and waits for it; dropping them again is added to
     * the undo actions.
     */
    private void createRoles(List<Role> roles) {
        // Roles are created one at a time, each waiting for its result before the next one starts.
        for (Role role : roles) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            List<DbUser> entries = List.of(new DbUser(role.getName(), role.getDatabase()));
            // The callbacks run on the calling thread through Runnable::run and complete the
            // future: success with null, failure with the cause.
            roleManager.createRoles(connection, role.getDatabase(), entries, created -> done.complete(null),
                    (created, failed, cause) -> done.completeExceptionally((Throwable) cause), Runnable::run);
            // join blocks until the server answers and rethrows a failure wrapped in a
            // CompletionException, a RuntimeException that okPressed catches, so no later role is
            // tried.
            done.join();
            Role created = new Role(role.getName(), role.getDatabase());
            // The undo drops the role again; a failure of that drop is only logged as a warning.
            undoActions.add(() -> roleManager.dropRoles(connection, List.of(created), dropped -> {
            }, (dropped, failed, cause) -> org.pmw.tinylog.Logger.warn((Throwable) cause, "Undo of a created role failed"),
                    Runnable::run));
        }
    }
}
