/*
 * Delegates the selection to the tab's pasteFromClipboard; the listener keeps no state beyond the
 * tab it was built for.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Paste from clipboard": adds the clipboard's JSON as a source of the tab.
 */
class PasteSourceListener extends SelectionAdapter {

    final JsonImportTab2 tab;

    PasteSourceListener(JsonImportTab2 tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.pasteFromClipboard();
    }
}
