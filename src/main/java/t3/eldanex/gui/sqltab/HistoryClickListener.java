/*
 * Forwards the toolbar press to the tab's openHistory without reading the event, so any selection
 * on the item opens the history.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** The toolbar's "Query history": opens the history of SQL queries that ran. */
class HistoryClickListener extends SelectionAdapter {

    final SqlTab tab;

    HistoryClickListener(SqlTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.openHistory();
    }
}
