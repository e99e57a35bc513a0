/*
 * Mouse listener that shows the owning JSON import tab's preview on every double-click, wherever
 * it lands on the widget.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class TabDoubleClickAdapter extends MouseAdapter {
    
    final JsonImportTab2 owner;

    TabDoubleClickAdapter(JsonImportTab2 owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        owner.showPreview();
    }
}
