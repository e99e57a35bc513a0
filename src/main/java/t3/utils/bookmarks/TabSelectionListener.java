/*
 * Forwards every tab-selection event, unchanged, to the QueryHistoryDialog given at construction,
 * which handles the newly selected tab.
 */
package t3.utils.bookmarks;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Tells the query history dialog which of its tabs was selected.
 */
class TabSelectionListener extends SelectionAdapter {

    private final QueryHistoryDialog dialog;

    TabSelectionListener(QueryHistoryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.onTabSelected(e);
    }
}
