/*
 * Forwards a mouse double-click on the control it listens to to the tab's hidePreview; other mouse
 * events fall through to MouseAdapter's empty methods.
 */
package t3.utils.export.sqlimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Double-clicking the bar of the full-size preview of the SQL import hides it.
 */
class PreviewHeaderListener extends MouseAdapter {

    final SqlImportTab tab;

    PreviewHeaderListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        tab.hidePreview();
    }
}
