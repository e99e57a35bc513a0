/*
 * Opens the main window in a temporary home and chooses Help > What's New. It then checks the
 * dialog title against the running display name and manifest version, and the dialog's link
 * against the configured release-notes URL.
 */
package t3.eldanex.gui.whatsnew;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import app.utils.AppConfig;
import app.utils.AppRuntime;

/** Issue 26, job 5: Help > What's New shows the running version and links its release notes. */
class WhatsNewDialogTest {

    @BeforeAll
    static void tempHome() throws Exception {
        // The temporary home is set before any window opens, so no settings are read from or
        // written to the real profile.
        StandInWindow.useTempHome();
    }

    @Test
    void whatsNewShowsVersionAndReleaseNotes() {
        try (StandInWindow w = StandInWindow.open()) {
            // A one-element array lets the dialog handler lambda hand the link text back out.
            String[] link = new String[1];
            // The menu item's Selection event is sent directly. withDialogs returns one
            // description per dialog shown, and each description starts with the dialog's title.
            List<String> seen = w.withDialogs(() -> w.menuItem("Help", "What's New").notifyListeners(SWT.Selection, new Event()),
                    dialog -> {
                        link[0] = StandInWindow.find(dialog, Link.class, l -> true).getText();
                        StandInWindow.press(dialog, "Close");
                    });
            // Exactly one dialog must appear.
            assertTrue(seen.size() == 1 && seen.get(0).startsWith("What's New in " + AppRuntime.getDisplayName()), "shown: " + seen);
            assertTrue(seen.get(0).contains(AppRuntime.getAppManifest().getVersion()), seen.get(0));
            assertTrue(link[0].contains(AppConfig.RELEASE_NOTES.getUrl()), link[0]);
        }
    }
}
