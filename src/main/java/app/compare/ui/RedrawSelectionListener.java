/*
 * Repaints the comparison tab's overlay composite on each selection so that its drawing follows
 * the new state.
 */
package app.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RedrawSelectionListener extends SelectionAdapter {

    RedrawSelectionListener(final ComparisonTabView view) {
        this.tab = view;
    }

    final ComparisonTabView tab;

    @Override
    public void widgetSelected(final SelectionEvent arg0) {
        this.tab.overlayComposite.redraw();
    }
}
