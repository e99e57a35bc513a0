/*
 * When a tab of the panel is selected, passes its header text to the explorer listener's
 * tabSelected. Nothing happens when no listener is set or no tab is selected, so listeners tell
 * tabs apart by their shown text.
 */
package schema.explorer.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Tells the explorer listener which of the panel's tabs (charts, statistics, comments) is shown.
 */
class TabSelectionListener extends SelectionAdapter {

    final SchemaExplorerPanel panel;
    final SchemaExplorerListener listener;

    TabSelectionListener(SchemaExplorerPanel panel, SchemaExplorerListener listener) {
        this.panel = panel;
        this.listener = listener;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (listener != null) {
            if (panel.tabs.getSelection() != null) {
                listener.tabSelected(panel.tabs.getSelection().getText());
            }
        }
    }
}
