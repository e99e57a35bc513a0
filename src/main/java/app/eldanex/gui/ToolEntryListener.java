/*
 * Handles clicks on one ToolBarEntry. It hides the tooltip and stops for entries without an
 * action. If the entry has a feature, it asks AppRuntime for it and runs the action only when that
 * prompt succeeds.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;

/**
 * Runs a global toolbar button's action when the button is clicked; a button whose feature the
 * licence lacks first asks for the feature, as the menu items do.
 */
class ToolEntryListener extends SelectionAdapter {

    private final ToolBarEntry entry;

    ToolEntryListener(ToolBarEntry entry) {
        this.entry = entry;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The tooltip is hidden first, so even action-less drop-down items close it.
        GlobalToolBar.hideTooltip();
        if (entry.getAction() == null) {
            return;
        }
        if (entry.getAppFeature() != null && !AppRuntime.promptForFeature(AppWindow.getShell(), entry.getAppFeature())) {
            return;
        }
        Logger.debug("Global toolbar: {}", entry.getTool().getName());
        entry.getAction().run();
    }
}
