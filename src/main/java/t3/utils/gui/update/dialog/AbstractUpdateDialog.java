/*
 * Base for update-offer dialogs that adds Download now, Remind me on next start and Remind me
 * later buttons to BaseUpdateDialog. create() wires the download button to DownloadUpdateListener,
 * which reads the analytics tracker kept here; subclasses attach listeners for the other buttons
 * after calling super.create().
 */
package t3.utils.gui.update.dialog;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.analytics.AnalyticsTracker;
import app.utils.AppRuntime;
import app.utils.Platform;
import t3.utils.online.updates.UpdateManager;

public abstract class AbstractUpdateDialog extends BaseUpdateDialog {
    /**
     * Button ids shared with subclasses and listeners; SkipVersionUpdateDialog continues the
     * series with 25.
     */
    protected final int DOWNLOAD_BUTTON_ID = 22;
    protected final int REMIND_NEXT_START_BUTTON_ID = 23;
    protected final int REMIND_LATER_BUTTON_ID = 24;

    protected AnalyticsTracker analytics;

    public AbstractUpdateDialog(UpdateManager updateManager, String releaseNotesUrl, AnalyticsTracker analytics) {
        super(updateManager, releaseNotesUrl);
        this.analytics = analytics;
    }

    @Override
    public void create() {
        // Runs first because the buttons made in createButtonsForButtonBar must exist before
        // getButton can return them.
        super.create();

        Button download = getButton(DOWNLOAD_BUTTON_ID);
        download.addSelectionListener(new DownloadUpdateListener(this));
        download.setFocus();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // On Windows the default Download button comes first; elsewhere it comes last and the two
        // remind buttons swap order.
        if (Platform.isWindows()) {
            createButton(parent, DOWNLOAD_BUTTON_ID, "Download now", true);
            createButton(parent, REMIND_NEXT_START_BUTTON_ID, "Remind me on next " + AppRuntime.getName() + " start", false);
            createButton(parent, REMIND_LATER_BUTTON_ID, "Remind me later", false);
        } else {
            createButton(parent, REMIND_LATER_BUTTON_ID, "Remind me later", false);
            createButton(parent, REMIND_NEXT_START_BUTTON_ID, "Remind me on next " + AppRuntime.getName() + " start", false);
            createButton(parent, DOWNLOAD_BUTTON_ID, "Download now", true);
        }
    }

    @Override
    protected String getDialogTitle() {
        return "Update Available";
    }

    @Override
    protected String getDialogMessage() {
        return "A new version of " + AppRuntime.getName() + " is ready to be downloaded.";
    }
}
