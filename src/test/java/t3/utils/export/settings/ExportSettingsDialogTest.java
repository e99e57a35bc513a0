/*
 * Opens the export settings dialog without blocking and edits its file name, replacement character
 * and cursor timeout fields. It checks the OK button's state, what buildSettings returns, and what
 * "Set as default" writes to the ExportTab preference node. useTempHome runs once before the test,
 * so the stored preferences land under a temporary home.
 */
package t3.utils.export.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.StandInWindow;
import t3.utils.export.CollectionInfo;
import t3.utils.export.TargetUpdateMode;
import t3.utils.prefs.PreferenceNode;
import t3.utils.prefs.PreferencesStore;

/**
 * Issue 13, job 4: the export settings dialog edits the export defaults; file names the OS can't
 * use are refused, and "Set as default" stores the defaults.
 */
class ExportSettingsDialogTest {

    @TempDir
    Path folder;

    @BeforeAll
    static void home() throws Exception {
        StandInWindow.useTempHome();
    }

    @Test
    void editsAndStoresTheExportDefaultsRefusingReservedNames() {
        Shell parent = new Shell(Display.getDefault());
        ExportSettingsDialog dialog = new ExportSettingsDialog(parent,
                new CollectionInfo(folder.toString(), "_", true, "export", false, TargetUpdateMode.ASK_NEXT_TIME, false), true);
        // Without this, open() would block the test thread in the dialog's event loop.
        dialog.setBlockOnOpen(false);
        try {
            dialog.open();
            Button ok = StandInWindow.find(dialog.getShell(), Button.class, b -> b.getText().equals(IDialogConstants.OK_LABEL));
            assertTrue(ok.getEnabled());

            dialog.fileNameText.setText("a/b");
            assertFalse(ok.getEnabled(), "a name with a reserved character is refused");
            // The refused name does not reach the built settings, which still hold "export".
            assertEquals("export", dialog.buildSettings().getDefaultFilePlaceholder());

            dialog.fileNameText.setText("nightly-items");
            assertTrue(ok.getEnabled());

            // The replacement field has no handle of its own, so it is found by its current text
            // "_".
            Text replacement = StandInWindow.findAll(dialog.getShell(), Text.class, x -> true).stream()
                    .filter(t -> "_".equals(t.getText())).findFirst().orElseThrow();
            replacement.setText("/");
            // This field rejects "/" outright and keeps "_". The file name field is different: it
            // accepts the text and disables OK.
            assertEquals("_", replacement.getText(), "a reserved character can't be the replacement");
            replacement.setText("-");

            Button timeout = StandInWindow.find(dialog.getShell(), Button.class, b -> b.getText().equals("Disable cursor timeout"));
            // Toggles the check box. The stored flag is read below with a default of true, so
            // false shows that a value was written.
            StandInWindow.click(timeout);

            StandInWindow.press(dialog.getShell(), "Set as default");
            PreferenceNode stored = PreferencesStore.getInstance().getNode("ExportTab");
            assertEquals(folder.toString(), stored.getProperty("defaultPath", null));
            assertEquals("nightly-items", stored.getProperty("defaultFilePlaceholder", null));
            assertEquals("-", stored.getProperty("invalidCharReplacement", null));
            assertFalse(stored.getBoolean("disableCursorTimeout", true));
            assertEquals("ASK_NEXT_TIME", stored.getProperty("targetUpdateMode", null));

            CollectionInfo settings = dialog.buildSettings();
            assertEquals("nightly-items", settings.getDefaultFilePlaceholder());
            assertFalse(settings.cursorTimeoutDisabled);
        } finally {
            dialog.close();
            parent.dispose();
        }
    }
}
