/*
 * Selection listener that runs the explain query lazily. It acts only when the selected tab's
 * control is the owner's explain panel and the explain is not yet loaded.
 */
package t3.eldanex.gui;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Loads the explain plan the first time the Explain tab is shown after a query ran: the panel is
 * marked stale by each run, and runs the explain only when it is looked at.
 */
class ExplainTabListener extends SelectionAdapter {

    final ResultsPanel owner;
    final CTabFolder folder;

    ExplainTabListener(ResultsPanel owner, CTabFolder folder) {
        this.owner = owner;
        this.folder = folder;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // An empty selection or any other tab is ignored.
        if (folder.getSelection() == null || folder.getSelection().getControl() != owner.explainPanel) {
            return;
        }
        // Once the explain is loaded, reselecting the tab does nothing until explainLoaded is
        // cleared again.
        if (!owner.explainLoaded) {
            owner.runFindQuery();
        }
    }
}
