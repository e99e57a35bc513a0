/*
 * Fires for any tab of the results folder, unlike the listener for the Result tab alone. The focus
 * level is set before the refresh, so the refreshed actions see the results as focused.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.gui.TabKind;

/**
 * Selecting one of the results tabs moves the tab's focus level to the results and updates the
 * main window's actions, which depend on the results tab shown.
 */
class ResultsTabSelectionListener extends SelectionAdapter {

    final SqlTab tab;

    ResultsTabSelectionListener(SqlTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.focusLevel = TabKind.RESULTS_TAB;
        tab.refreshActions();
    }
}
