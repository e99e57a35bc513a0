/*
 * Forwards a double-click on the output preview's header to the JSON import tab's showPreview;
 * single clicks and other mouse events do nothing.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Double-clicking the header of the output preview shows the preview in full.
 */
class PreviewHeaderMouseListener extends MouseAdapter {

    final JsonImportTab2 tab;

    PreviewHeaderMouseListener(JsonImportTab2 tab) {
        this.tab = tab;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        tab.showPreview();
    }
}
