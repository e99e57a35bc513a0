/*
 * Writes the embedded-documents checkbox into the import unit's options, then refreshes the field
 * list and marks the tab changed.
 */
package t3.utils.export.sqlimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * "Enable embedded document creation": dotted field names become embedded documents.
 */
class AllowSubDocsListener extends SelectionAdapter {

    final SqlImportTab tab;
    final Button button;

    AllowSubDocsListener(SqlImportTab tab, Button button) {
        this.tab = tab;
        this.button = button;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Reads the button held here rather than the event's widget.
        tab.importUnit.getOptions().setEmbeddedDocumentsEnabled(button.getSelection());
        // Refreshed after the option changes, so the list reflects the new setting.
        tab.refreshFieldList();
        tab.markDirty();
    }
}
