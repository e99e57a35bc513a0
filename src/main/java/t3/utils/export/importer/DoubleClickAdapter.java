package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Forwards any double-click on the attached widget to the tab's showPreview.
 */
class DoubleClickAdapter extends MouseAdapter {

    final CollectionImportTab dialog;

    DoubleClickAdapter(CollectionImportTab dialog) {
        this.dialog = dialog;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        dialog.showPreview();
    }

}
