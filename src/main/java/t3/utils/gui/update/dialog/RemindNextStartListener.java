/*
 * Remind me on next start for SkipVersionUpdateDialog: calls remindMeOnNextStart(true), then
 * closes the dialog without setting a return code.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemindNextStartListener extends SelectionAdapter {
    final SkipVersionUpdateDialog dialog;

    RemindNextStartListener(SkipVersionUpdateDialog y) {
        dialog = y;
        super();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.updateManager.remindMeOnNextStart(true);
        dialog.close();
    }
}
