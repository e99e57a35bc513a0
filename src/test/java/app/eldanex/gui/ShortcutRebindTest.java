/*
 * Checks that rebinding a shortcut in the key bindings and saving the settings changes the
 * accelerator of an already built main-menu item after one pass of the event loop. The finally
 * block resets the binding and saves again, so later tests that share the temp home see the
 * default binding.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.utils.keybinding.ShortcutAction;
import t3.utils.settings.AppSettings;

/** Issue 26, job 2: a rebound shortcut shows in the main menu at once (the keymap page saves it so). */
class ShortcutRebindTest {

    @BeforeAll
    static void tempHome() throws Exception {
        StandInWindow.useTempHome();
    }

    @Test
    void reboundShortcutIsTheMenuItemsAcceleratorAtOnce() {
        ShortcutAction action = ShortcutAction.MAIN_MENU_FILE_OPEN_INTELLISHELL;
        // SWT.MOD1 is the platform's primary modifier and MOD2 is Shift, so this is Ctrl+Shift+Y,
        // or Command+Shift+Y on macOS; as the only list element it becomes the first accelerator.
        int rebound = SWT.MOD1 | SWT.MOD2 | 'Y';
        try (StandInWindow w = StandInWindow.open()) {
            // The item is taken before the rebind, so the last assertion checks that this same
            // item object was updated.
            MenuItem item = UpdateCheckTest.menuItem(w, "File", "Open IntelliShell");
            AppSettings.getInstance().getKeyBindings().setAccelerators(action, List.of(rebound));
            AppSettings.getInstance().save();
            // The pump lets any work that the save queued on the display run before the
            // accelerators are read.
            w.pump();
            assertEquals(rebound, action.getFirstAccelerator());
            assertEquals(rebound, item.getAccelerator());
        } finally {
            AppSettings.getInstance().getKeyBindings().reset(action);
            AppSettings.getInstance().save();
        }
    }
}
