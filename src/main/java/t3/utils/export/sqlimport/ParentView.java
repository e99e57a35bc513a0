/*
 * Forwards every selection event of the control it is attached to to the tab's hidePreview; it
 * holds nothing but the tab.
 */
package t3.utils.export.sqlimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The collapse button of the full-size SQL import preview hides it.
 */
class ParentView extends SelectionAdapter {

    final SqlImportTab tab;

    ParentView(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.hidePreview();
    }
}
