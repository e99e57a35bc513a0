/*
 * Keeps the tab's validateJson flag in step with the checkbox.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Validate JSON before import" checkbox: copies its state into the tab, which builds the import tasks
 * from it, and marks the tab dirty.
 */
class TooltipOwner extends SelectionAdapter {
    final JsonImportTab2 tab;

    TooltipOwner(JsonImportTab2 tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The flag is read from the button on each selection, so the tab's field matches the
        // checkbox after every click.
        tab.validateJson = tab.validateButton.getSelection();
        tab.markDirty();
    }
}
