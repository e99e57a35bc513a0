/*
 * Handles the Reset All button. It asks for a yes/no confirmation on the dialog's shell, then
 * walks the settings model from its root nodes and calls reset on each built page.
 */
package t3.utils.gui.preferences;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.settings.tree.SettingsNode;

/**
 * "Reset all to default": after a confirmation, every page that was opened shows its stored
 * values again, discarding the edits made in the dialog.
 */
class ResetAllListener extends SelectionAdapter {

    private final PreferencesDialog dialog;

    ResetAllListener(PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (!MessageDialogs.confirmYesNo(dialog.getShell(), "Reset All",
                "Discard the changes made on all pages?")) {
            return;
        }
        // Breadth-first walk over every node, which requires each node to have a non-null page.
        Deque<SettingsNode> queue = new ArrayDeque<>(dialog.settingsModel.getRootNodes());
        while (!queue.isEmpty()) {
            SettingsNode node = queue.pop();
            // Pages that were never built hold no edits and are skipped; children are queued
            // either way, so a built page below an unbuilt one is still reset.
            if (node.getPage().isCreated()) {
                node.getPage().reset();
            }
            queue.addAll(node.getChildren());
        }
    }
}
