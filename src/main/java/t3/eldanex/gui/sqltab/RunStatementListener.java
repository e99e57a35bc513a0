/*
 * Forwards the toolbar press to the tab's runQuery, which chooses between the selected text and
 * the caret statement; the event is not inspected.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** The toolbar's "Run statement": runs the selected text, or the statement at the caret. */
class RunStatementListener extends SelectionAdapter {

    final SqlTab tab;

    RunStatementListener(SqlTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.runQuery();
    }
}
