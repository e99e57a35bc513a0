/*
 * Forwards every selection event to the tab's updateRunButtons. It keeps no state beyond the tab
 * it was built for.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Follows the editor's selection: the run and explain buttons act on the selection when there is
 * one, so their state is brought up to date.
 */
class CollectionInfo extends SelectionAdapter {

    final SqlTab tab;

    CollectionInfo(SqlTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.updateRunButtons();
    }
}
