/*
 * Forwards the toolbar press to the tab's newScript, which handles the unsaved-changes prompt; the
 * listener keeps only the tab reference.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** The toolbar's "New": clears the editor for a new query, after asking about unsaved changes. */
class NewScriptListener extends SelectionAdapter {

    final SqlTab tab;

    NewScriptListener(SqlTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.newScript();
    }
}
