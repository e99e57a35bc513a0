/*
 * Assigns the query history dialog's help keys. Each tab whose exact title appears in the map gets
 * its key on both the tab item and its control, and the OK and Cancel buttons get fixed keys.
 */
package t3.utils.help;

import java.util.Map;
import java.util.function.IntFunction;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;

/**
 * Attaches the context help keys of the query history dialog: one per tab (by its title) and one
 * per dialog button.
 */
public final class TabHelpRegistry {

    private TabHelpRegistry() {
    }

    /** Gives each tab whose title is in the map the help key mapped to it. */
    public static void registerTabHelp(CTabFolder tabFolder, Map<String, String> keysByTitle) {
        for (CTabItem item : tabFolder.getItems()) {
            // The lookup uses the tab's exact current text; tabs with no entry keep whatever data
            // they already had.
            String key = keysByTitle.get(item.getText());
            if (key != null) {
                item.setData(HelpKeys.DATA_KEY, key);
                // The key also goes on the tab's control, so focus inside the tab's content finds
                // it; setHelpKey skips a tab that has no control.
                HelpKeys.setHelpKey(item.getControl(), key);
            }
        }
    }

    /** Gives the Load (OK) and Close (Cancel) buttons their help keys. */
    public static void registerButtonHelp(IntFunction<Button> buttons) {
        // Window.OK and Window.CANCEL are passed as the button ids, and if the function returns
        // null for one, setHelpKey skips it.
        HelpKeys.setHelpKey(buttons.apply(Window.OK), "QH_BUTTON_LOAD");
        HelpKeys.setHelpKey(buttons.apply(Window.CANCEL), "QH_BUTTON_CLOSE");
    }
}
