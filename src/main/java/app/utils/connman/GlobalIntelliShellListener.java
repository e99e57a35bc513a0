/*
 * Handles the dialog's global-settings check box for its tools panel. When it is checked, the
 * panel is loaded with the global tools settings and disabled; when it is cleared, the panel is
 * only re-enabled.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.prefs.GlobalPreferences;

/**
 * "Use global settings" of the MongoDB Tools tab: while on, the panel shows the global tools
 * settings and is locked.
 */
class GlobalIntelliShellListener extends SelectionAdapter {
    final ConnectionDialog dialog;

    GlobalIntelliShellListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        boolean global = dialog.useGlobalIntelliShellCheck.getSelection();
        if (global) {
            // Clearing the box leaves these global values in the panel, so editing starts from
            // them.
            dialog.intelliShellPanel.setToolsSettings(GlobalPreferences.getInstance().getToolsSettings());
        }
        dialog.intelliShellPanel.setEnabled(!global);
    }
}
