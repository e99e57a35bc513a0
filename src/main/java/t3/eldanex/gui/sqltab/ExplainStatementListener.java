/*
 * Delegates the button press to the tab's explainQuery, which chooses between the selection and
 * the caret statement; the event itself is not read.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** The toolbar's "Explain statement": explains the selected text, or the statement at the caret. */
class ExplainStatementListener extends SelectionAdapter {

    final SqlTab tab;

    ExplainStatementListener(SqlTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.explainQuery();
    }
}
