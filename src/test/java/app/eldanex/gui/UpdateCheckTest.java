/*
 * Drives Help > Check for Updates twice against the server UpdateServerStandIn starts. The first
 * check runs with no release served and expects the up-to-date message. The second runs after a
 * newer release is added and expects its version in the dialog. check clicks the menu item,
 * captures the text of the dialog that appears and waits for the item to be usable again before it
 * returns.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.update.UpdateServerStandIn;
import t3.utils.online.updates.UpdateSettings;

/** Issue 26, job 4: Help > Check for Updates against the update server stand-in. */
class UpdateCheckTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    static MenuItem menuItem(StandInWindow w, String menu, String item) {
        return w.menuItem(menu, item);
    }

    /** Clicks Help > Check for Updates and returns the dialog it shows. */
    private static String check(StandInWindow w) {
        MenuItem item = menuItem(w, "Help", "Check for Updates");
        // A one-element array carries the dialog text out of the lambda; it stays null if no
        // dialog appears within 15 seconds, and the callers' null checks report that.
        String[] shown = new String[1];
        w.withDialogs(() -> {
            item.notifyListeners(SWT.Selection, new Event());
            w.waitFor(() -> shown[0] != null, 15_000);
        }, dialog -> {
            shown[0] = StandInWindow.describe(dialog);
            dialog.close();
        });
        // Waits until the item is enabled again, so the second check in the test clicks an item
        // that accepts the click.
        w.waitFor(() -> item.isEnabled(), 5_000);
        return shown[0];
    }

    @Test
    void updateCheckReportsUpToDateThenANewerServedVersion() throws Exception {
        try (UpdateServerStandIn updates = UpdateServerStandIn.start(0); StandInWindow w = StandInWindow.open()) {
            // The property is set after the window opens and points the check at the served
            // releases; it is cleared in finally so later tests don't use it.
            System.setProperty(UpdateSettings.URL_PROPERTY, updates.getUrl());
            try {
                String upToDate = check(w);
                assertTrue(upToDate != null && upToDate.contains("latest version"), "shown: " + upToDate);

                // The version number is far above the application's own, so the check must offer
                // it.
                updates.addRelease(new UpdateServerStandIn.Release("9999.1.0", false, "Fixes", null));
                String offer = check(w);
                assertTrue(offer != null && offer.contains("9999.1.0"), "shown: " + offer);
            } finally {
                System.clearProperty(UpdateSettings.URL_PROPERTY);
            }
        }
    }
}
