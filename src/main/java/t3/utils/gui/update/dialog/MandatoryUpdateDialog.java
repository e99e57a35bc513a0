/*
 * Mandatory update dialog built on AbstractRemindableUpdateDialog that allows postponing only
 * while the update manager's remind-me-later count is above zero. Its Remind me later button uses
 * MandatoryUpdateRemindLaterListener; a close without an OK return code either sets a next-start
 * reminder or, with no reminders left, forces a choice between updating now and exiting.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;

import t3.utils.swt.SwtUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.online.updates.UpdateManager;

public class MandatoryUpdateDialog extends AbstractRemindableUpdateDialog {

    public MandatoryUpdateDialog(UpdateManager updateManager, String releaseNotesUrl) {
        super(updateManager, releaseNotesUrl);
    }

    @Override
    public void create() {
        super.create();

        // "Remind me later" button
        Button remindLater = getButton(24);
        remindLater.addSelectionListener(new MandatoryUpdateRemindLaterListener(this));

        getShell().addListener(SWT.Close, event -> {
            if (getReturnCode() != Window.OK) {
                if (updateManager.getRemindMeLaterCount() <= 0) {
                    boolean updateNow = MessageDialogs.confirmYesNo(getShell(), "Please update Studio 3T",
                        "To continue using Studio 3T, you must update to the latest version.\n\n" +
                            "Would you like to update now? (If you select \"No\" Studio 3T will exit)");
                    if (updateNow) {
                        // Unlike DownloadUpdateDialog, accepting here calls update() rather than
                        // downloadUpdates.
                        updateManager.update();
                    } else {
                        System.exit(0);
                    }
                } else {
                    updateManager.remindMeOnNextStart(false);
                }
            }
        });

        if (updateManager.getRemindMeLaterCount() <= 0) {
            // Disabling the button stops further postponing once the count is used up.
            remindLater.setEnabled(false);
        }
    }

    @Override
    protected Point getInitialSize() {
        return new Point(SwtUtils.scaleX(710), SwtUtils.scaleY(550));
    }
}
