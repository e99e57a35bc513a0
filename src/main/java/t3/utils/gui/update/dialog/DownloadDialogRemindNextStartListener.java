/*
 * Handles "Remind me on next start" in the download dialog. It tells the user how many postpones
 * are left after this one, then calls remindMeOnNextStart(false) and closes the dialog with OK.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * "Remind me on next start" of the download dialog: says how often the update can still be
 * postponed, uses up one postpone and closes.
 */
class DownloadDialogRemindNextStartListener extends SelectionAdapter {
    final DownloadUpdateDialog dialog;

    DownloadDialogRemindNextStartListener(DownloadUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // One is subtracted because this click uses one up; for example, a count of 3 gives "2
        // more times" and a count of 2 gives "1 more time".
        int remaining = dialog.updateManager.getRemindMeLaterCount() - 1;
        MessageDialogs.showInfoMessage(dialog.getShell(), "Remind me on next " + AppRuntime.getName() + " start",
            "You can select \"Remind me later\"/\"Remind me on next " + AppRuntime.getName() + " start\" " + remaining
                + " more " + (remaining == 1 ? "time" : "times") + " for this version.");
        // The count shown was read before this call, so the message reflects the state before the
        // manager records this choice.
        dialog.updateManager.remindMeOnNextStart(false);
        dialog.setReturnCode(Window.OK);
        dialog.close();
    }
}
