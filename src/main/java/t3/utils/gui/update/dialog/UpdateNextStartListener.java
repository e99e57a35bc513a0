/*
 * Update-on-next-start button for AbstractRemindableUpdateDialog: records and reports the choice,
 * schedules the update, sets a next-start reminder and closes with OK.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class UpdateNextStartListener extends SelectionAdapter {
    final AbstractRemindableUpdateDialog dialog;

    UpdateNextStartListener(AbstractRemindableUpdateDialog k) {
        dialog = k;
        super();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The action is set before reportChosenAction so the report carries it.
        dialog.setChosenAction("updateOnNextStart");
        dialog.reportChosenAction();
        dialog.updateManager.scheduleUpdate();
        dialog.updateManager.remindMeOnNextStart(true);
        dialog.setReturnCode(Window.OK);
        dialog.close();
    }
}
