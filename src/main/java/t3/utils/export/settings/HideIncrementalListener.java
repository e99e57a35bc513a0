/*
 * Handler for the hide radio of a hide/show pair. When hide is selected it turns the dialog's
 * showIncrementalOptions off and unselects the show button by hand.
 */
package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * "Hide Incremental Execution": turns the incremental execution panel of export units off; the
 * pair of radios stays consistent.
 */
class HideIncrementalListener extends SelectionAdapter {

    final ExportSettingsDialog dialog;
    final Button hide;
    final Button show;

    HideIncrementalListener(ExportSettingsDialog dialog, Button hide, Button show) {
        this.dialog = dialog;
        this.hide = hide;
        this.show = show;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (hide.getSelection()) {
            dialog.showIncrementalOptions = false;
            // Deselecting hide changes nothing here; only a hide selection writes the flag.
            show.setSelection(false);
        }
    }
}
