/*
 * Asks for one database name, writes it into every selected row, then refreshes the viewer and
 * runs the table's edit action.
 */
package t3.utils.export.importer;

import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;

import app.utils.NamingRules;

/**
 * "Set Target Database..." of the JSON import table's context menu: asks for a database name
 * and sets it on every selected source.
 */
class TargetDatabaseListener extends SelectionAdapter {

    final JsonImportTable table;

    TargetDatabaseListener(JsonImportTable table) {
        this.table = table;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The validator returns null for a name the naming rules accept, which lets OK be pressed.
        // Otherwise it shows the rule messages, one per line, and OK stays disabled.
        InputDialog dialog = new InputDialog(table.getShell(), "Target Database", "Target Database:", null, s -> {
            List<String> errors = NamingRules.validateDatabaseName(s);
            return errors.isEmpty() ? null : String.join("\n", errors);
        });
        // Cancelling or closing the dialog changes nothing.
        if (dialog.open() != Window.OK) {
            return;
        }
        for (TableItem selected : table.table.getSelection()) {
            // Rows whose data is not a JsonImportEntry are skipped.
            if (selected.getData() instanceof JsonImportEntry entry) {
                entry.setDatabase(dialog.getValue());
            }
        }
        // The refresh shows the new database in the table; the edit action then runs once for the
        // whole change.
        table.viewer.refresh();
        table.editAction.run();
    }
}
