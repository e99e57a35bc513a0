/*
 * Menu listener that forwards every selection to the results panel's document import.
 */
package t3.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Import..." of a collection tab's export menu: imports documents into the tab's collection.
 */
class ImportItemListener extends SelectionAdapter {

    final ResultsPanel owner;

    ImportItemListener(ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.importDocuments();
    }
}
