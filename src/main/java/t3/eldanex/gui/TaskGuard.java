/*
 * Asks for the TASKS feature through AppRuntime.promptForFeature on the given shell, then checks
 * whether the tab container's control is disposed, returning early in either case.
 */
package t3.eldanex.gui;

import app.eldanex.gui.AppWindow;
import org.eclipse.swt.widgets.Shell;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.swt.tabs.TabContainer;

public class TaskGuard {
    public static void check(TabContainer topControl, Shell parent) {
        if (!AppRuntime.promptForFeature(parent, Feature.TASKS)) {
            return;
        }

        if (AppWindow.isDisposed(topControl.getControl())) {
            return;
        }
    }
}
