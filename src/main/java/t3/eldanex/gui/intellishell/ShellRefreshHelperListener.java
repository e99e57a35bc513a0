/*
 * Handles the check item that switches the tab's shell between legacy and current modes. It reads
 * the item's new selection and passes it to the shell controller, then lets the panel update the
 * item.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Use legacy shell" toggle: switches between the bundled mongosh and the bundled legacy mongo
 * shell and restarts the shell in this tab.
 */
class ShellRefreshHelperListener extends SelectionAdapter {

    final IntelliShellPanel panel;

    ShellRefreshHelperListener(IntelliShellPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        boolean legacy = panel.legacyItem.getSelection();
        panel.shellController.setLegacyMode(legacy);
        panel.updateLegacyItem(legacy);
    }
}
