/*
 * Hides the collection import tab's output preview on a double-click; single clicks keep the
 * MouseAdapter default of doing nothing.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Double-clicking the output preview bar of the collection import tab hides the preview.
 */
class ExpandMouseListener extends MouseAdapter {

    final CollectionImportTab tab;

    ExpandMouseListener(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        tab.hidePreview();
    }
}
