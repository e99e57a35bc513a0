/*
 * Forwards a mouse double-click to the tab's showPreview; single clicks and other mouse events do
 * nothing, because MouseAdapter leaves them empty.
 */
package t3.utils.export.sqlimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Double-clicking the "Output preview" label of the SQL import shows the preview in full.
 */
class OutputPreviewListener extends MouseAdapter {

    final SqlImportTab tab;

    OutputPreviewListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        tab.showPreview();
    }
}
