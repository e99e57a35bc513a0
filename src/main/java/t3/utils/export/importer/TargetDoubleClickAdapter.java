/*
 * Mouse listener that hides the owning JSON import tab's preview on any double-click on the widget
 * it is attached to.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class TargetDoubleClickAdapter extends MouseAdapter {

    final JsonImportTab2 owner;

    TargetDoubleClickAdapter(JsonImportTab2 owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        owner.hidePreview();
    }
}
