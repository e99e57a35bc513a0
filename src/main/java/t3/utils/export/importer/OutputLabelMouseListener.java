/*
 * Forwards a double-click on the output preview bar's label to the JSON import tab, which hides
 * its preview; other mouse events are ignored.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Double-clicking the label of the output preview bar hides the preview.
 */
class OutputLabelMouseListener extends MouseAdapter {

    final JsonImportTab2 tab;

    OutputLabelMouseListener(JsonImportTab2 tab) {
        this.tab = tab;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        tab.hidePreview();
    }
}
