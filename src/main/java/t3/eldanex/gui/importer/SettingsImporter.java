/*
 * Runs the settings import as a short dialog flow: pick a file, check that it exists, confirm,
 * then load it into the shared AppSettings and save. Each step returns early on cancel or refusal,
 * so nothing changes until the user confirms.
 */
package t3.eldanex.gui.importer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.settings.AppSettings;

/**
 * Help &gt; Import Settings: takes the preferences of another installation (its settings file,
 * app-settings.json) over into this one, after the user picked the file and confirmed.
 */
public class SettingsImporter {

    /**
     * Used as both the label and the pattern of the first dialog filter, so files of exactly this
     * name are offered first.
     */
    static final String SETTINGS_FILE = "app-settings.json";

    /** Asks for the settings file to import, imports it and saves. */
    public void importSettings(Shell shell) {
        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        dialog.setText("Import Settings");
        dialog.setFilterNames(new String[] {"Settings (" + SETTINGS_FILE + ")", "JSON files (*.json)"});
        dialog.setFilterExtensions(new String[] {SETTINGS_FILE, "*.json"});
        dialog.setFilterPath(AppDirectories.getHomeDir().toString());
        String chosen = dialog.open();
        // Null means the dialog was cancelled.
        if (chosen == null) {
            return;
        }
        Path file = Path.of(chosen);
        if (!Files.isRegularFile(file)) {
            MessageDialogs.showErrorMessage(shell, "Import Settings", "The file " + file + " does not exist.");
            return;
        }
        if (!MessageDialogs.confirmYesNo(shell, "Import Settings",
                "Replace your preferences with those in " + file + "? Open tabs keep their settings until reopened.")) {
            return;
        }
        try {
            // The count comes from importFrom and is only shown to the user; saving right after
            // makes the imported values persist. An IOException from either call ends with an
            // error message and no success message.
            int count = AppSettings.getInstance().importFrom(file);
            AppSettings.getInstance().save();
            Logger.info("Imported {} settings from {}", count, file);
            MessageDialogs.showInfoMessage(shell, "Import Settings", count + " settings were imported.");
        } catch (IOException e) {
            Logger.warn(e, "Importing settings from {} failed", file);
            MessageDialogs.showErrorMessage(shell, "Import Settings", "The settings could not be imported: " + e.getMessage());
        }
    }
}
