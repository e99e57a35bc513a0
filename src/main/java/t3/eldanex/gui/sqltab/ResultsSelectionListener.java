/*
 * Watches the results folder and calls showResults only when the selected item is the tab's Result
 * tab; other tabs are ignored.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A query runs only when its results are looked at: selecting the Result tab runs the query that
 * was waiting for it.
 */
class ResultsSelectionListener extends SelectionAdapter {

    final SqlTab tab;

    ResultsSelectionListener(SqlTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.item == tab.resultsTab) {
            tab.showResults();
        }
    }
}
