/*
 * Handles "Remind me later" in the optional-update dialog by calling remindMeLater(true) on the
 * UpdateManager and closing the dialog without setting a return code.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Remind me later" of the optional-update dialog: the scheduled check stays silent for a day;
 * an optional update can be postponed as often as the user likes.
 */
class SkipVersionRemindLaterListener extends SelectionAdapter {
    final SkipVersionUpdateDialog dialog;

    SkipVersionRemindLaterListener(SkipVersionUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.updateManager.remindMeLater(true);
        dialog.close();
    }
}
