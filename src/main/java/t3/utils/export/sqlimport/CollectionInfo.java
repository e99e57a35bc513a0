/*
 * A mouse listener that calls the tab's hidePreview on a double click; single clicks are ignored.
 */
package t3.utils.export.sqlimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Double-clicking the label of the full-size preview bar of the SQL import hides it.
 */
class CollectionInfo extends MouseAdapter {

    final SqlImportTab tab;

    CollectionInfo(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        tab.hidePreview();
    }
}
