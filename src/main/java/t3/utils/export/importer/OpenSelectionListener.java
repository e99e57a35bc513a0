/*
 * Selection listener that opens the preview in the owning JSON import tab whenever the attached
 * widget is selected.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenSelectionListener extends SelectionAdapter {
    
    final JsonImportTab2 owner;

    OpenSelectionListener(JsonImportTab2 owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.showPreview();
    }
}
