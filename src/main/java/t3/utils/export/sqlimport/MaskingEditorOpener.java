/*
 * Forwards every selection event of the control it is attached to, such as a button or tool item
 * press, to the tab's openMaskingEditor; it keeps no state beyond the tab.
 */
package t3.utils.export.sqlimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the field masking editor of the SQL import.
 */
class MaskingEditorOpener extends SelectionAdapter {

    final SqlImportTab tab;

    MaskingEditorOpener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.openMaskingEditor();
    }
}
