/*
 * Shows the collection import tab's output preview when the button this listener is attached to is
 * selected.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The expand button of the collection import tab's output preview: shows the preview in full.
 */
class ConfigViewHost extends SelectionAdapter {

    final CollectionImportTab tab;

    ConfigViewHost(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.showPreview();
    }
}
