/*
 * Two application starts are acted out in one test: an exception handed to the CrashReporter
 * singleton plays the crash of the first start, then a PrivacyLinkHost dialog opened on a fresh
 * shell must show its stack trace, and the crash must count only once. The home directory is set
 * once by StandInWindow.useTempHome before the test runs.
 */
package app.common.crash;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import t3.utils.gui.dialogs.PrivacyLinkHost;

/**
 * Issue 26, job 7: a crash report written at one start is shown at the next (the steps of
 * AppWindow.showStartupDialogs after its licence check).
 */
class CrashReportTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    @Test
    void crashReportWrittenAtOneStartIsShownAtTheNext() {
        // Clears any crash file left by an earlier run, so the assertions below depend only on the
        // exception raised here.
        CrashReporter.getInstance().removeCrashFile();
        CrashReporter.getInstance().handleCaughtException(new IllegalStateException("boom at first start"));

        Shell shell = new Shell(Display.getDefault());
        try {
            assertTrue(CrashReporter.getInstance().removeCrashFile(), "the next start sees the crash");
            PrivacyLinkHost dialog = new PrivacyLinkHost(shell);
            dialog.setBlockOnOpen(false);
            dialog.open();
            // The first Text found in the dialog is taken as the report, since the predicate
            // accepts any Text.
            Text report = StandInWindow.find(dialog.getShell(), Text.class, t -> true);
            assertTrue(report.getText().contains("java.lang.IllegalStateException: boom at first start"),
                    report.getText());
            dialog.close();
            assertFalse(CrashReporter.getInstance().removeCrashFile(), "shown once only");
        } finally {
            shell.dispose();
        }
    }
}
