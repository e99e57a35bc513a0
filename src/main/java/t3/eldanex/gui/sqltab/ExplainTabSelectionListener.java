/*
 * Reacts to selections in the tab folder by comparing the chosen item's control with the tab's
 * explain panel.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selecting the Explain tab explains the statement at the caret, unless the tab already shows the
 * explain of the last run.
 */
class ExplainTabSelectionListener extends SelectionAdapter {

    final SqlTab tab;

    ExplainTabSelectionListener(SqlTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Three conditions apply: the item must host the explain panel, explainMode must be false
        // so a plan shown from the last run is kept, and the tab must still be alive.
        if (e.item instanceof org.eclipse.swt.custom.CTabItem item && item.getControl() == tab.explainPanel
                && !tab.explainMode && !tab.isDisposed()) {
            tab.explainQuery();
        }
    }
}
