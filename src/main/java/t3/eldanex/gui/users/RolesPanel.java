/*
 * Reads roles on a worker thread and shows them in a checkbox table with role and database
 * columns. The Show built-in roles check filters the loaded list without reading again, and the
 * Refresh button reads again. refresh sets the roles field through show on the UI thread;
 * reloadView derives the visible rows from that field and the check box; getCheckedRoles gives the
 * checked rows to the caller. The constructor puts the panel into the ViewHolder, so the listeners
 * and the owning dialog can reach it.
 */
package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection;
import t3.utils.query.RoleManager;
import t3.utils.query.role.Role;
import t3.utils.query.role.RoleType;

/**
 * The roles of every database of a connection, to check some of them: read with rolesInfo
 * (built-in roles shown on request), listed by name and database.
 */
class RolesPanel extends Composite implements RefreshableView {

    private final RoleManager roleManager;
    private final Connection connection;
    private final CheckboxTableViewer table;
    private final Button builtinCheck;
    private final Label status;
    /**
     * Every role read by the last successful refresh, built-in ones included; each load replaces
     * it rather than merging into it.
     */
    private List<Role> roles = new ArrayList<>();

    RolesPanel(Composite parent, RoleManager roleManager, Connection connection, ViewHolder holder) {
        super(parent, SWT.NONE);
        this.roleManager = roleManager;
        this.connection = connection;
        // Set before any widget is built, so anything holding the holder reaches this panel;
        // GrantRolesDialog reads the checked roles through it.
        holder.view = this;
        setLayout(new GridLayout(2, false));

        builtinCheck = new Button(this, SWT.CHECK);
        builtinCheck.setText("Show built-in roles");
        // Built-in roles show by default; unchecking the box only filters the list already loaded.
        builtinCheck.setSelection(true);
        builtinCheck.addSelectionListener(new ReloadSelectionListener(holder));
        Button refreshButton = new Button(this, SWT.PUSH);
        refreshButton.setText("Refresh");
        refreshButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        refreshButton.addSelectionListener(new ViewRefreshSelectionListener(this));

        table = CheckboxTableViewer.newCheckList(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL);
        table.getTable().setHeaderVisible(true);
        table.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        TableViewerColumn name = new TableViewerColumn(table, SWT.LEFT);
        name.getColumn().setText("Role");
        name.getColumn().setWidth(200);
        name.setLabelProvider(new NameLabelProvider(this));
        TableViewerColumn database = new TableViewerColumn(table, SWT.LEFT);
        database.getColumn().setText("Database");
        database.getColumn().setWidth(150);
        database.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return element instanceof Role role ? role.getDatabase() : "";
            }
        });
        table.setContentProvider(ArrayContentProvider.getInstance());

        status = new Label(this, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    }

    /** Reads the roles of every database in the background. */
    @Override
    public void refresh() {
        status.setText("Reading roles...");
        // Runs off the UI thread because it makes a server call for every database; widgets are
        // touched only inside asyncExec blocks.
        Thread worker = new Thread(() -> {
            try {
                Map<String, Role> found = new LinkedHashMap<>();
                for (String db : connection.getDatabaseNames()) {
                    for (Role role : roleManager.fetchRoles(connection, db, false, true)) {
                        // Keyed by name@database, so a role returned for more than one database is
                        // listed once; the first occurrence is kept, in reading order.
                        found.putIfAbsent(role.getName() + "@" + role.getDatabase(), role);
                    }
                }
                // Hands a copy of the values to the UI thread, in insertion order.
                getDisplay().asyncExec(() -> show(new ArrayList<>(found.values())));
            } catch (RuntimeException e) {
                Logger.warn(e, "Reading the roles failed");
                getDisplay().asyncExec(() -> {
                    // The panel may have been closed while the read ran.
                    if (!status.isDisposed()) {
                        status.setText("Reading the roles failed: " + e.getMessage());
                    }
                });
            }
        }, "Roles");
        // As a daemon thread, the read does not keep the JVM running if the application exits
        // during it.
        worker.setDaemon(true);
        worker.start();
    }

    private void show(List<Role> loaded) {
        // Results that arrive after the panel is disposed are dropped.
        if (isDisposed()) {
            return;
        }
        roles = loaded;
        reloadView();
    }

    /** Lists the roles read, with or without the built-in ones; checked roles stay checked. */
    void reloadView() {
        // Captured before setInput, so checks made before a reload or a filter change can be
        // applied again afterwards.
        Object[] checked = table.getCheckedElements();
        List<Role> shown = new ArrayList<>();
        for (Role role : roles) {
            // For example, with 12 roles of which 8 are built-in and the box unchecked, 4 rows
            // show and the status reads 4 roles.
            if (builtinCheck.getSelection() || role.getRoleType() != RoleType.BUILTIN) {
                shown.add(role);
            }
        }
        table.setInput(shown);
        table.setCheckedElements(checked);
        status.setText(shown.size() + " roles");
    }

    /**
     * Returns a new list in table order on each call; it is empty when nothing is checked or the
     * roles have not loaded yet.
     */
    List<Role> getCheckedRoles() {
        List<Role> result = new ArrayList<>();
        for (Object element : table.getCheckedElements()) {
            result.add((Role) element);
        }
        return result;
    }
}
