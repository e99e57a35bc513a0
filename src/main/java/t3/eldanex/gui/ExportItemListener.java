/*
 * Menu listener that forwards every selection to the results panel's document export.
 */
package t3.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Context menu "Export...": exports the collection tab's documents.
 */
class ExportItemListener extends SelectionAdapter {

    final ResultsPanel owner;

    ExportItemListener(ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.exportDocuments();
    }
}
