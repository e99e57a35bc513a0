/*
 * Selection handler for one radio; when that radio becomes selected it writes ALWAYS_UPDATE into
 * the dialog's targetUpdateMode field.
 */
package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

import t3.utils.export.TargetUpdateMode;

/**
 * The "Always update target path" radio: export units update their target path when their source changes.
 */
class AlwaysUpdateListener extends SelectionAdapter {

    final ExportSettingsDialog dialog;

    AlwaysUpdateListener(ExportSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The event also fires when this radio is deselected; that case leaves the mode to the
        // newly selected radio.
        if (((Button) e.widget).getSelection()) {
            dialog.targetUpdateMode = TargetUpdateMode.ALWAYS_UPDATE;
        }
    }
}
