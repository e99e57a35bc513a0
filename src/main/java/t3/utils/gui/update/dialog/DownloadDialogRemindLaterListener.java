/*
 * Handles Remind me later in DownloadUpdateDialog: it tells the user how many reminders remain,
 * records the reminder with the update manager and closes the dialog.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;

class DownloadDialogRemindLaterListener extends SelectionAdapter {
    final DownloadUpdateDialog dialog;

    DownloadDialogRemindLaterListener(DownloadUpdateDialog ut) {
        dialog = ut;
        super();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // One is subtracted before remindMeLater runs, so the message shows what remains after
        // this use; a count of 2 gives "1 more time".
        int remindMeLaterCount = dialog.updateManager.getRemindMeLaterCount() - 1;
        MessageDialogs.showInfoMessage(dialog.getShell(), "Remind me on next Studio 3T start",
            "You can select \"Remind me later\"/\"Remind me on next Studio 3T start\" " + remindMeLaterCount + " more " + (remindMeLaterCount == 1 ? "time" : "times") + " for this version.");
        dialog.updateManager.remindMeLater(false);
        // OK keeps the dialog's Close handler from asking the user to update.
        dialog.setReturnCode(Window.OK);
        dialog.close();
    }
}
