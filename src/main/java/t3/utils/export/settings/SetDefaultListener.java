/*
 * Passes each button press to the dialog's saveAsDefault, so the stored defaults are whatever the
 * dialog holds at the moment of the click.
 */
package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Set as default": stores the dialog's settings as the defaults of new export units.
 */
class SetDefaultListener extends SelectionAdapter {

    final ExportSettingsDialog dialog;

    SetDefaultListener(ExportSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.saveAsDefault();
    }
}
