/*
 * Skip this version for SkipVersionUpdateDialog: tells the update manager to skip this version,
 * then closes the dialog.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SkipVersionListener extends SelectionAdapter {
    final SkipVersionUpdateDialog dialog;

    SkipVersionListener(SkipVersionUpdateDialog y) {
        dialog = y;
        super();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.updateManager.skipThisVersion();
        dialog.close();
    }
}
