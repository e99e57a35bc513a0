/*
 * Opens the share folder wizard in a BusyWizardDialog on the currently active shell, after logging
 * the origin and recording a telemetry event.
 */
package t3.explorer.tree.sharing;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import elderex.access.ui.BusyWizardDialog;
import elderex.access.ui.ShareFolderWizard;
import t3.utils.telemetry.Telemetry;

/**
 * Starts creating a new shared folder (team sharing): opens the share folder wizard (name,
 * members and their roles, resources to copy in).
 */
public class AccessDialog {

    /**
     * Opens the wizard on the active shell; origin names where it was started from (for the log).
     */
    public void showFor(String origin) {
        Shell shell = Display.getDefault().getActiveShell();
        Logger.info("New shared folder started from {}", origin);
        // The event is logged and counted before the wizard opens, so a cancelled wizard is still
        // recorded.
        Telemetry.INSTANCE.logCreateNewSharedFolder();
        new BusyWizardDialog(shell, new ShareFolderWizard()).open();
    }
}
