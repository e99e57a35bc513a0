/*
 * Opens the collection import tab's field masking editor when the widget it listens on is
 * selected; the tab does all the work.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the field masking editor of the collection import tab.
 */
class OpenMaskingListener extends SelectionAdapter {

    final CollectionImportTab tab;

    OpenMaskingListener(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.openMaskingEditor();
    }
}
