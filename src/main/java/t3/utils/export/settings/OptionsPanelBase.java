/*
 * Sets the dialog's showIncrementalOptions flag to true when the watched button ends up selected;
 * this listener never sets it back to false.
 */
package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * "Show Incremental Execution": turns the incremental execution panel of export units on.
 */
class OptionsPanelBase extends SelectionAdapter {

    final ExportSettingsDialog dialog;

    OptionsPanelBase(ExportSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The event's widget must be a Button, or this cast fails.
        if (((Button) e.widget).getSelection()) {
            dialog.showIncrementalOptions = true;
        }
    }
}
