package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Same forwarding as DoubleClickAdapter: any double-click calls the tab's showPreview.
 */
class DialogDoubleClickAdapter extends MouseAdapter {

    final CollectionImportTab dialog;

    DialogDoubleClickAdapter(CollectionImportTab dialog) {
        this.dialog = dialog;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        dialog.showPreview();
    }
}
