/*
 * Context menu action that prompts for a target collection name and, on OK, sets it on each
 * selected row that holds a JsonImportEntry, then refreshes the table.
 */
package t3.utils.export.importer;

import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;
import org.pmw.tinylog.Logger;

import app.utils.NamingRules;

class TargetCollectionListener extends SelectionAdapter {

    final JsonImportTable table;

    TargetCollectionListener(JsonImportTable table) {
        this.table = table;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        InputDialog dialog = new InputDialog(table.getShell(),
                "Target Collection", "Target Collection:", null,
                s -> {
                    List<String> lines = NamingRules.toLines(s);
                    return lines.isEmpty() ? null : String.join("\n", lines);
                });
        if (dialog.open() == Window.OK) {
            TableItem[] selectedItems = table.table.getSelection();
            for (TableItem selected : selectedItems) {
                Object data = selected.getData();
                if (!(data instanceof JsonImportEntry)) {
                    Logger.warn("data of selected TableItem is not an instance of JSONImportTableEntry\ndata: %s\tdata class: %s", data, data.getClass());
                } else {
                    JsonImportEntry entry = (JsonImportEntry) data;
                    entry.setCollection(dialog.getValue());
                }
            }
            // One refresh after all rows are updated makes the labels show the new collection
            // names.
            table.viewer.refresh();
        }
    }
}
