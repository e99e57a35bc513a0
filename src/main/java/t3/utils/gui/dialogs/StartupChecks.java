/*
 * Two steps share static state guarded by the class lock. verify fills the problems list and sets
 * verified. runChecks makes a copy of the list under the same lock and warns about it outside the
 * lock. Each folder is first tested by writing and deleting a temporary file, and only a writable
 * folder is then checked for free space.
 */
package t3.utils.gui.dialogs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;

/**
 * Checks at start that the program can work on this machine: its data folder and the temporary
 * folder must be writable and have room. {@link #verify()} runs the checks (off the UI thread at
 * launch); {@link #runChecks(Shell)} shows what they found once the main window is up.
 */
public final class StartupChecks {

    /** Warn when a folder the program writes to has less free space than this. */
    static final long MIN_FREE_BYTES = 200L * 1024 * 1024;

    /**
     * Only accessed while holding the StartupChecks class lock, through the synchronized verify
     * and the block in runChecks.
     */
    private static final List<String> problems = new ArrayList<>();
    private static boolean verified;

    private StartupChecks() {
    }

    /** Runs the checks and keeps what they found for {@link #runChecks(Shell)}. */
    public static synchronized void verify() {
        // Cleared first, so running verify again replaces earlier findings instead of adding to
        // them.
        problems.clear();
        check("data folder", AppDirectories.getAppDataDir());
        check("temporary folder", Path.of(System.getProperty("java.io.tmpdir")));
        verified = true;
        problems.forEach(problem -> Logger.warn("Startup check: {}", problem));
    }

    private static void check(String what, Path folder) {
        try {
            Files.createDirectories(folder);
            // The probe shows the folder can really be written to, beyond merely existing; it is
            // deleted right away.
            Path probe = Files.createTempFile(folder, "startup-check", ".tmp");
            Files.delete(probe);
        } catch (IOException | RuntimeException e) {
            problems.add("The " + what + " " + folder + " is not writable (" + e.getMessage() + ").");
            // An unwritable folder gets one problem, and its free space is not checked.
            return;
        }
        try {
            long free = Files.getFileStore(folder).getUsableSpace();
            if (free < MIN_FREE_BYTES) {
                // Integer division rounds down to whole megabytes; for example 150.7 MB free is
                // reported as 150 MB.
                problems.add("The " + what + " " + folder + " has only " + (free / (1024 * 1024)) + " MB of free space.");
            }
        } catch (IOException e) {
            // An unreadable free space is only logged and is not counted as a problem.
            Logger.debug(e, "Free space of {} unknown", folder);
        }
    }

    /** Shows the problems the checks found, running them first if they have not run yet. */
    public static void runChecks(Shell shell) {
        List<String> found;
        // The same lock as verify. It makes sure the copy is taken from a complete run and not
        // from one still in progress.
        synchronized (StartupChecks.class) {
            if (!verified) {
                verify();
            }
            found = List.copyOf(problems);
        }
        // Nothing is shown when no problem was found or the shell is null or disposed; the
        // problems stay logged by verify either way.
        if (found.isEmpty() || shell == null || shell.isDisposed()) {
            return;
        }
        MessageDialogs.showWarningMessage(shell, "Startup checks",
                String.join("\n\n", found) + "\n\nSaving settings, tabs and exports may fail.");
    }
}
