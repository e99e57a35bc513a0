/*
 * Writes a small script named mongosh that prints a version, chooses it on the IntelliShell
 * preferences page, and saves. It checks the stored executable, the version read by running it,
 * and that a new page shows the choice again. It then switches to the PATH choice. The finally
 * block clears the stored executable so later tests start without one.
 */
package t3.utils.gui.auth.prefs;

import static app.eldanex.gui.StandInWindow.click;
import static app.eldanex.gui.StandInWindow.find;
import static app.eldanex.gui.StandInWindow.useTempHome;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.service.ShellVersionService;
import t3.utils.connman.version.MongoToolVersion;
import t3.utils.settings.AppSettings;
import t3.utils.shells.PathShell;
import t3.utils.shells.ShellSources;

/** Issue 9, job 2: choosing the shell executable in Preferences > IntelliShell. */
class IntelliShellPageTest {

    @BeforeAll
    static void home() throws Exception {
        useTempHome();
    }

    private static Button radio(Composite page, String startsWith) {
        // Only radio buttons are considered, matched by the start of their label.
        return find(page, Button.class, b -> (b.getStyle() & SWT.RADIO) != 0 && b.getText().startsWith(startsWith));
    }

    /** A custom executable and the PATH choice are saved to the settings and shown again; the version is read by running it. */
    @Test
    void choosesTheShellExecutable(@TempDir Path dir) throws Exception {
        Path executable = dir.resolve("mongosh");
        // Running the file prints the version that the check below expects.
        Files.writeString(executable, "#!/bin/sh\necho 2.11.4\n");
        // The file must be executable or running it fails. Setting POSIX permissions needs a file
        // system that supports them.
        Files.setPosixFilePermissions(executable, PosixFilePermissions.fromString("rwxr-xr-x"));
        Shell shell = new Shell(Display.getDefault());
        try {
            IntelliShellPage page = new IntelliShellPage(shell);
            Composite control = (Composite) page.getControl();

            click(radio(control, "Use the following 'mongo'"));
            // Once the custom radio is chosen, the path field is found as the first enabled Text
            // on the page.
            Text path = find(control, Text.class, Text::isEnabled);
            path.setText(executable.toString());
            page.save();
            assertEquals(ShellSources.custom(executable.toString()),
                    AppSettings.getInstance().getShellExecutable());
            assertTrue(ShellSources.isUsable(AppSettings.getInstance().getShellExecutable()));
            // The version comes from running the saved executable.
            MongoToolVersion version = ShellVersionService.forShell(AppSettings.getInstance().getShellExecutable()).getVersion();
            assertEquals(MongoToolVersion.of(2, 11, 4), version);

            // A second page reads the settings again, which checks that the choice was kept.
            IntelliShellPage reopened = new IntelliShellPage(shell);
            Composite again = (Composite) reopened.getControl();
            assertTrue(radio(again, "Use the following 'mongo'").getSelection(), "custom shown selected");
            assertEquals(executable.toString(), find(again, Text.class, Text::isEnabled).getText());

            click(radio(again, "Use the 'mongo' or 'mongosh' executable found on the 'PATH'"));
            reopened.save();
            assertInstanceOf(PathShell.class, AppSettings.getInstance().getShellExecutable());
        } finally {
            AppSettings.getInstance().setShellExecutable(null, false);
            shell.dispose();
        }
    }
}
