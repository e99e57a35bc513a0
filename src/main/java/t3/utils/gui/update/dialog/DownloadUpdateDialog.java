/*
 * Update dialog that lets the user postpone only while the update manager's remind-me-later count
 * is above zero. create() attaches the remind listeners and a Close handler; closing without an OK
 * return code either sets a next-start reminder or, with no reminders left, forces a choice
 * between downloading now and exiting.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;

import t3.eldanex.gui.analytics.AnalyticsTracker;
import t3.eldanex.gui.analytics.CopyMode;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.online.updates.UpdateManager;
import t3.utils.online.updates.UpdateTrigger;

public class DownloadUpdateDialog extends AbstractUpdateDialog {

    public DownloadUpdateDialog(UpdateManager updateManager, String releaseNotesUrl, AnalyticsTracker analytics) {
        super(updateManager, releaseNotesUrl, analytics);
    }

    @Override
    public void create() {
        super.create();

        Button remindNextStart = getButton(REMIND_NEXT_START_BUTTON_ID);
        Button remindLater = getButton(REMIND_LATER_BUTTON_ID);

        remindNextStart.addSelectionListener(new DownloadDialogRemindNextStartListener(this));
        remindLater.addSelectionListener(new DownloadDialogRemindLaterListener(this));

        getShell().addListener(SWT.Close, event -> {
            // Listeners that set OK before closing skip this branch, so it applies when the window
            // is closed without one of them.
            if (getReturnCode() != Window.OK) {
                if (updateManager.getRemindMeLaterCount() <= 0) {
                    boolean updateNow = MessageDialogs.confirmYesNo(getShell(), "Please update Studio 3T",
                        "To continue using Studio 3T, you must update to the latest version.\n\n" +
                            "Would you like to download the update now? (If you select \"No\" Studio 3T will exit)");
                    if (updateNow) {
                        analytics.track(CopyMode.getDefault());
                        // This path passes only "-q", while DownloadUpdateListener also passes the
                        // keep-log option.
                        updateManager.downloadUpdates("743", new String[]{"-q"}, false, UpdateTrigger.MANUAL);
                    } else {
                        // Declining ends the whole process with status 0.
                        System.exit(0);
                    }
                } else {
                    updateManager.remindMeOnNextStart(false);
                }
            }
        });

        // With no reminders left only Download now stays enabled, matching the forced choice in
        // the Close handler.
        if (updateManager.getRemindMeLaterCount() <= 0) {
            remindNextStart.setEnabled(false);
            remindLater.setEnabled(false);
        }
    }

    @Override
    protected Point getInitialSize() {
        // Base size of 800 by 550, passed through SwtUtils scaling for each axis.
        return new Point(SwtUtils.scaleX(800), SwtUtils.scaleY(550));
    }
}
