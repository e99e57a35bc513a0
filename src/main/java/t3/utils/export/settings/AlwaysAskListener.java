/*
 * Selection handler for one radio; when that radio becomes selected it writes ASK_NEXT_TIME into
 * the dialog's targetUpdateMode field.
 */
package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

import t3.utils.export.TargetUpdateMode;

/**
 * The "Always ask" radio: export units ask whether to update their target path when their source changes.
 */
class AlwaysAskListener extends SelectionAdapter {

    final ExportSettingsDialog dialog;

    AlwaysAskListener(ExportSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The event also fires for the radio losing its selection, which must leave the mode
        // alone.
        if (((Button) e.widget).getSelection()) {
            dialog.targetUpdateMode = TargetUpdateMode.ASK_NEXT_TIME;
        }
    }
}
