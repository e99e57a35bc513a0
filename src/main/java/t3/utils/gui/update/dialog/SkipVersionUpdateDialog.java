/*
 * Update dialog that adds a Skip this version button to the three from AbstractUpdateDialog.
 * create() relies on super.create() for the button bar and the download listener, then hooks the
 * skip button and both remind buttons to their listeners.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.analytics.AnalyticsTracker;
import app.utils.Platform;
import t3.utils.swt.SwtUtils;
import t3.utils.online.updates.UpdateManager;

public class SkipVersionUpdateDialog extends AbstractUpdateDialog {

    /**
     * Continues the id series after the inherited 22 to 24.
     */
    private final int SKIP_BUTTON_ID = 25;

    public SkipVersionUpdateDialog(UpdateManager updateManager, String releaseNotesUrl, AnalyticsTracker analytics) {
        super(updateManager, releaseNotesUrl, analytics);
    }

    @Override
    public void create() {
        super.create();

        Button remindMeNextStart = getButton(REMIND_NEXT_START_BUTTON_ID);
        Button remindMeLater = getButton(REMIND_LATER_BUTTON_ID);
        Button skip = getButton(SKIP_BUTTON_ID);

        skip.addSelectionListener(new SkipVersionListener(this));

        remindMeNextStart.addSelectionListener(new RemindNextStartListener(this));
        remindMeLater.addSelectionListener(new SkipVersionRemindLaterListener(this));
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Windows gets Download now, Remind on next start, Remind later, Skip; other platforms get
        // the mirror order Skip, Remind later, Remind on next start, Download now.
        if (Platform.isWindows()) {
            super.createButtonsForButtonBar(parent);
            createButton(parent, SKIP_BUTTON_ID, "Skip this version", false);
        } else {
            createButton(parent, SKIP_BUTTON_ID, "Skip this version", false);
            super.createButtonsForButtonBar(parent);
        }
    }

    @Override
    protected Point getInitialSize() {
        return new Point(SwtUtils.scaleX(1050), SwtUtils.scaleY(550));
    }
}
