/*
 * Displays the source table of an import and lets the user pick one from a modal list built from
 * the JDBC metadata of the owner's open connection. Choosing or clearing updates the label and
 * then tells the Owner; setSelection only updates the label and does not tell the Owner.
 */
package t3.utils.export.widgets;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.veltavio.client.SqlClient;

/**
 * Shows the SQL table an import reads and lets the user choose one of the tables (and views) of
 * the open SQL connection.
 */
public class TableSelector extends Composite {

    /** What the selector works for: the open SQL connection and where the choice goes. */
    public interface Owner {
        SqlClient getConnection();

        void tableSelected(String catalog, String schema, String table);

        void tableCleared();
    }

    /** A table of the SQL database. */
    public record TableName(String catalog, String schema, String table) {
        @Override
        public String toString() {
            // The schema names the table if it is set, otherwise the catalog. For example, catalog
            // shop, schema public and table orders give public.orders; a null schema gives
            // shop.orders; both blank give orders.
            String container = schema != null && !schema.isBlank() ? schema : catalog;
            return container == null || container.isBlank() ? table : container + "." + table;
        }
    }

    private final Owner owner;
    private final Label label;

    public TableSelector(Composite parent, Owner owner) {
        super(parent, SWT.NONE);
        this.owner = owner;
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        label = new Label(this, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Link link = new Link(this, SWT.NONE);
        link.setText("<a href=\"choose\">Choose table...</a>  <a href=\"clear\">Clear</a>");
        link.addListener(SWT.Selection, e -> {
            if ("clear".equals(e.text)) {
                // The label is cleared before the owner hears of it.
                clearSelection();
                owner.tableCleared();
            } else {
                choose();
            }
        });
        clearSelection();
    }

    public void setSelection(String catalog, String schema, String table) {
        label.setText(new TableName(catalog, schema, table).toString());
        layout(true, true);
    }

    public void clearSelection() {
        label.setText("No table selected");
        layout(true, true);
    }

    /** The tables and views the connection's user can read. */
    static List<TableName> listTables(SqlClient client) throws SQLException {
        List<TableName> tables = new ArrayList<>();
        DatabaseMetaData meta = client.getJdbcConnection().getMetaData();
        String currentCatalog = client.getJdbcConnection().getCatalog();
        // Searches only the connection's current catalog, in all schemas, for every name ("%"),
        // tables and views.
        try (ResultSet rows = meta.getTables(currentCatalog, null, "%", new String[] {"TABLE", "VIEW"})) {
            while (rows.next()) {
                String schema = rows.getString("TABLE_SCHEM");
                // Skips system schemas: information_schema in any case, and any schema whose name
                // starts with pg_.
                if (schema != null && (schema.equalsIgnoreCase("information_schema") || schema.startsWith("pg_"))) {
                    continue;
                }
                tables.add(new TableName(rows.getString("TABLE_CAT"), schema, rows.getString("TABLE_NAME")));
            }
        }
        return tables;
    }

    private void choose() {
        SqlClient client = owner.getConnection();
        // Without an open connection there is nothing to list, so the user is told to connect
        // first.
        if (client == null || !client.isOpen()) {
            MessageDialogs.showWarning(getShell(), "SQL Import", "Please connect to a SQL database first.");
            return;
        }
        List<TableName> tables;
        try {
            tables = listTables(client);
        } catch (SQLException e) {
            // If listing fails, the error is shown and no dialog opens.
            MessageDialogs.showErrorWithThrowable(getShell(), "SQL Import", "The tables could not be listed.", e);
            return;
        }
        // An array, so the list listeners can write the choice from inside lambdas; -1 means
        // nothing is chosen.
        int[] chosen = {-1};
        Dialog dialog = new Dialog(getShell()) {
            @Override
            protected void configureShell(Shell shell) {
                super.configureShell(shell);
                shell.setText("Choose Source Table");
            }

            @Override
            protected Control createDialogArea(Composite parent) {
                Composite area = (Composite) super.createDialogArea(parent);
                org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(area,
                        SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
                GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
                data.widthHint = 360;
                data.heightHint = 260;
                list.setLayoutData(data);
                // Items are added in list order, so a list index is also an index into tables.
                tables.forEach(table -> list.add(table.toString()));
                list.addListener(SWT.Selection, e -> chosen[0] = list.getSelectionIndex());
                // Double-click or Enter takes the item and closes the dialog as OK.
                list.addListener(SWT.DefaultSelection, e -> {
                    chosen[0] = list.getSelectionIndex();
                    okPressed();
                });
                return area;
            }
        };
        // OK without a selected item leaves the selection as it was.
        if (dialog.open() == Window.OK && chosen[0] >= 0) {
            TableName table = tables.get(chosen[0]);
            setSelection(table.catalog(), table.schema(), table.table());
            // setSelection does not notify the owner, so the owner is told here.
            owner.tableSelected(table.catalog(), table.schema(), table.table());
        }
    }
}
