/*
 * Calls the tab's hidePreview on every double-click, whatever the preview's current state; all
 * other mouse events are ignored.
 */
package t3.utils.export.sqlimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Double-clicking around the bar of the full-size preview of the SQL import hides it.
 */
class PreviewToggleListener extends MouseAdapter {

    final SqlImportTab tab;

    PreviewToggleListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        tab.hidePreview();
    }
}
