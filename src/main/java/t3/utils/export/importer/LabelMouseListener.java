/*
 * Forwards a double-click on the preview bar's label to the collection import tab, which hides its
 * preview.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Double-clicking the label of the output preview bar of the collection import tab hides the
 * preview.
 */
class LabelMouseListener extends MouseAdapter {

    final CollectionImportTab tab;

    LabelMouseListener(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        // Single clicks and presses are ignored; only a double-click hides the preview.
        tab.hidePreview();
    }
}
