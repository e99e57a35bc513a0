/*
 * Delegates the selection to the JSON import tab's removeSource, which decides which sources go;
 * the listener holds only the tab.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Remove source": removes the selected sources of the tab.
 */
class RemoveSourceListener extends SelectionAdapter {

    final JsonImportTab2 tab;

    RemoveSourceListener(JsonImportTab2 tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.removeSource();
    }
}
