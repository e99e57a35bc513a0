/*
 * Lists the store's connections in a table and changes them only through the store. New and Edit
 * open SqlConnectionEditDialog and save its result, Duplicate saves a copy, and Delete removes by
 * id after confirmation. The dialog listens to the store, so every save or remove refreshes the
 * table, and after add, edit or duplicate the affected row is selected again. In choosing mode OK
 * reads "Connect", is enabled only with a row selected, and choose returns that row; otherwise OK
 * just closes.
 */
package t3.veltavio.gui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import java.util.function.Function;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.veltavio.config.SqlConnection;
import t3.veltavio.config.SqlConnectionStore;

/**
 * File &gt; Manage SQL Connections: the saved SQL connections with buttons to add, edit, test
 * (from the edit dialog), duplicate and delete them. Opened for choosing, it also returns the
 * connection picked with "Connect".
 */
public class SqlConnectionsDialog extends Dialog {

    private final boolean choosing;
    private TableViewer viewer;
    private Button editButton;
    private Button duplicateButton;
    private Button deleteButton;
    /**
     * Set by okPressed in choosing mode and read by choose once the dialog has closed with OK.
     */
    private SqlConnection chosen;
    /**
     * Kept in a field so the same Runnable instance can be removed from the store when the dialog
     * area is disposed.
     */
    private final Runnable storeListener = this::refresh;

    /** @param choosing offer "Connect" to pick a connection instead of only "Close" */
    public SqlConnectionsDialog(Shell parent, boolean choosing) {
        super(parent);
        this.choosing = choosing;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /** Lets the user pick a saved SQL connection (adding one on the way); null when cancelled. */
    public static SqlConnection choose(Shell parent) {
        SqlConnectionsDialog dialog = new SqlConnectionsDialog(parent, true);
        return dialog.open() == Window.OK ? dialog.chosen : null;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(choosing ? "Connect to SQL Database" : "Manage SQL Connections");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        viewer = new TableViewer(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.V_SCROLL);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableData.widthHint = 560;
        tableData.heightHint = 260;
        viewer.getTable().setLayoutData(tableData);
        viewer.getTable().setHeaderVisible(true);
        viewer.getTable().setLinesVisible(true);
        column("Name", 160, SqlConnection::getName);
        column("JDBC URL", 280, SqlConnection::getJdbcUrl);
        column("User", 110, SqlConnection::getUser);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.addSelectionChangedListener(e -> updateButtons());
        // A double click connects in choosing mode and edits otherwise.
        viewer.addDoubleClickListener(e -> {
            if (choosing) {
                okPressed();
            } else {
                edit();
            }
        });

        Composite buttons = new Composite(area, SWT.NONE);
        buttons.setLayout(new GridLayout(1, true));
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        button(buttons, "&New...", this::add);
        editButton = button(buttons, "&Edit...", this::edit);
        duplicateButton = button(buttons, "D&uplicate", this::duplicate);
        deleteButton = button(buttons, "&Delete", this::delete);

        // Registered here and removed on dispose, so a closed dialog is no longer notified.
        SqlConnectionStore.getInstance().addListener(storeListener);
        area.addDisposeListener(e -> SqlConnectionStore.getInstance().removeListener(storeListener));
        // This first refresh runs before the button bar exists, so updateButtons finds no OK
        // button yet; createButtonsForButtonBar calls it again.
        refresh();
        return area;
    }

    private void column(String title, int width, Function<SqlConnection, String> text) {
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                String value = text.apply((SqlConnection) element);
                // Null values, such as a missing user, show as an empty cell.
                return value == null ? "" : value;
            }
        });
    }

    private static Button button(Composite parent, String text, Runnable action) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        button.addListener(SWT.Selection, e -> action.run());
        return button;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        if (choosing) {
            createButton(parent, IDialogConstants.OK_ID, "Connect", true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        } else {
            createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
        }
        // Enables Connect only if a row is already selected.
        updateButtons();
    }

    private SqlConnection selected() {
        return (SqlConnection) ((IStructuredSelection) viewer.getSelection()).getFirstElement();
    }

    private void refresh() {
        // Store changes may arrive before the table exists or after it is disposed; both are
        // ignored.
        if (viewer == null || viewer.getTable().isDisposed()) {
            return;
        }
        viewer.setInput(SqlConnectionStore.getInstance().getConnections());
        updateButtons();
    }

    private void updateButtons() {
        // All three row buttons need a selected row; the table allows single selection only.
        boolean one = viewer != null && selected() != null;
        if (editButton != null) {
            editButton.setEnabled(one);
            duplicateButton.setEnabled(one);
            deleteButton.setEnabled(one);
        }
        Button ok = getButton(IDialogConstants.OK_ID);
        // In managing mode the Close button stays enabled.
        if (ok != null && choosing) {
            ok.setEnabled(one);
        }
    }

    private void add() {
        SqlConnectionEditDialog dialog = new SqlConnectionEditDialog(getShell(), null);
        if (dialog.open() == Window.OK) {
            // save notifies storeListener, which refreshes the table; select then refreshes again
            // and selects the saved row.
            SqlConnectionStore.getInstance().save(dialog.getResult());
            select(dialog.getResult());
        }
    }

    private void edit() {
        SqlConnection connection = selected();
        if (connection == null) {
            return;
        }
        SqlConnectionEditDialog dialog = new SqlConnectionEditDialog(getShell(), connection);
        if (dialog.open() == Window.OK) {
            SqlConnectionStore.getInstance().save(dialog.getResult());
            select(dialog.getResult());
        }
    }

    private void duplicate() {
        SqlConnection connection = selected();
        if (connection != null) {
            // The copy gets a null id and " (copy)" after the name; no session password is set for
            // it.
            SqlConnection copy = new SqlConnection(null, connection.getName() + " (copy)", connection.getJdbcUrl(),
                    connection.getUser());
            SqlConnectionStore.getInstance().save(copy);
            select(copy);
        }
    }

    private void delete() {
        SqlConnection connection = selected();
        if (connection != null && MessageDialogs.confirmOk(getShell(), "Delete SQL Connection",
                "Do you want to delete the SQL connection '" + connection.getName() + "'?")) {
            // No explicit refresh is needed: remove notifies storeListener, which reloads the
            // table.
            SqlConnectionStore.getInstance().remove(connection.getId());
        }
    }

    private void select(SqlConnection connection) {
        refresh();
        // The connection is looked up among the store's entries by equals, so the selection uses
        // the object the viewer shows rather than the one passed in.
        for (SqlConnection item : SqlConnectionStore.getInstance().getConnections()) {
            if (item.equals(connection)) {
                viewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(item), true);
            }
        }
        updateButtons();
    }

    @Override
    protected void okPressed() {
        // With nothing selected in choosing mode, OK does nothing and the dialog stays open.
        if (choosing) {
            chosen = selected();
            if (chosen == null) {
                return;
            }
        }
        super.okPressed();
    }
}
