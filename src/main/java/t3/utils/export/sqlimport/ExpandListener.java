/*
 * A button listener that calls the tab's showPreview when pressed; it is the counterpart of the
 * double click that hides the preview.
 */
package t3.utils.export.sqlimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The expand button of the SQL import preview shows the preview in full.
 */
class ExpandListener extends SelectionAdapter {

    final SqlImportTab tab;

    ExpandListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.showPreview();
    }
}
