/*
 * Handles Remind me later in MandatoryUpdateDialog: it reports the chosen action, shows how many
 * reminders remain, records the reminder and closes with OK so the dialog's Close handler does not
 * prompt.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;

class MandatoryUpdateRemindLaterListener extends SelectionAdapter {
    final MandatoryUpdateDialog dialog;

    MandatoryUpdateRemindLaterListener(MandatoryUpdateDialog kg) {
        dialog = kg;
        super();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.setChosenAction("remindMeLater");
        dialog.reportChosenAction();
        int remindMeLaterCount = dialog.updateManager.getRemindMeLaterCount();
        // The count is lowered locally before remindMeLater runs, so the message reflects the uses
        // left after this one; a count of 1 shows "0 more times".
        remindMeLaterCount--;
        MessageDialogs.showInfoMessage(dialog.getShell(), "Remind me later",
            "You can select \"Remind me later\" " + remindMeLaterCount + " more " + (remindMeLaterCount == 1 ? "time" : "times") + " for this version.");
        dialog.updateManager.remindMeLater(false);
        dialog.setReturnCode(Window.OK);
        dialog.close();
    }
}
