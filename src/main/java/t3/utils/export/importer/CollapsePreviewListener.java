/*
 * Hides the JSON import tab's output preview when the button this listener is attached to is
 * selected.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The collapse button of the output preview bar: hides the preview.
 */
class CollapsePreviewListener extends SelectionAdapter {

    final JsonImportTab2 tab;

    CollapsePreviewListener(JsonImportTab2 tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.hidePreview();
    }
}
