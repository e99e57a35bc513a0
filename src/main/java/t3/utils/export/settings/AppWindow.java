package t3.utils.export.settings;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * "Show Data Masking options": turns the data masking panel of export units on.
 */
class AppWindow extends SelectionAdapter {

    final ExportSettingsDialog dialog;

    AppWindow(ExportSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (((Button) e.widget).getSelection()) {
            dialog.showDataMaskingOptions = true;
        }
    }
}
