/*
 * Forwards the editor's dirty flag to the tab through setTextChanged. The call is skipped once the
 * tab is disposed, so late editor events don't reach disposed widgets.
 */
package t3.eldanex.gui.sqltab;

import t3.utils.editor.text.EditorHost;

/**
 * Hears when the SQL editor becomes dirty or clean again (an undo back to the loaded text) and
 * updates the tab's changed state and title.
 */
class EditorEventListener implements EditorHost {

    final SqlTab tab;

    EditorEventListener(SqlTab tab) {
        this.tab = tab;
    }

    @Override
    public void onChanged(boolean dirty) {
        if (!tab.isDisposed()) {
            tab.setTextChanged(dirty);
        }
    }
}
