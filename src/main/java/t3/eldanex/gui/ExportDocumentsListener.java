/*
 * Selection listener that starts a document export on the given collection tab whenever the widget
 * it is attached to is selected.
 */
package t3.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import app.eldanex.gui.CollectionTab;

public class ExportDocumentsListener extends SelectionAdapter {
    final CollectionTab tab;

    public ExportDocumentsListener(CollectionTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        tab.exportDocuments();
    }
}
