/*
 * Key listener of the JSON import table.
 */
package t3.utils.export.importer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

/**
 * Removes the selected sources of the JSON import table when Delete or Backspace is pressed.
 */
class TableKeyHandler extends KeyAdapter {

    final JsonImportTable table;

    TableKeyHandler(JsonImportTable table) {
        this.table = table;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Both Delete and Backspace trigger the remove action, and only when rows are selected, so
        // the keyboard never runs it on an empty selection.
        if ((e.keyCode == SWT.DEL || e.keyCode == SWT.BS) && table.table.getSelectionCount() > 0) {
            table.removeAction.run();
        }
    }
}
