/*
 * Re-lays out the tab a CTabFolder switches to, so that content changed while it was hidden is
 * sized again. Events from other widgets, and any arriving after the owning profiler tab is
 * disposed, are ignored.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Listens for a switch between the Query Code and Explain plan tabs, to lay out the tab now shown (its
 * content may have changed while it was hidden).
 */
class ResultsToggleListener extends SelectionAdapter {

    final QueryProfilerTab owner;

    ResultsToggleListener(QueryProfilerTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        if (!(event.widget instanceof CTabFolder folder) || owner.isDisposed()) {
            return;
        }
        CTabItem item = folder.getSelection();
        Control control = item == null ? null : item.getControl();
        if (control instanceof Composite composite && !composite.isDisposed()) {
            // Passing true twice drops cached sizes and lays out all descendants, not only the
            // composite's direct children.
            composite.layout(true, true);
        }
    }
}
