/*
 * Sets the tab's shared focusLevel field when focus is gained. Nothing here resets it on focus
 * loss, so it stays RESULTS_TAB until other code changes it.
 */
package t3.eldanex.gui.sqltab;

import app.utils.gui.TabKind;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Puts the SQL tab's focus level on its results tabs while their folder has the focus, so next and
 * previous tab switch between the results tabs.
 */
class FocusTracker extends FocusAdapter {

    final SqlTab tab;

    FocusTracker(SqlTab tab) {
        this.tab = tab;
    }

    @Override
    public void focusGained(FocusEvent e) {
        tab.focusLevel = TabKind.RESULTS_TAB;
    }
}
