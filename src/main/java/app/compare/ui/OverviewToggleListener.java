/*
 * Mouse-up anywhere on the control it is attached to calls hideOverview, which brings the
 * comparison table back.
 */
package app.compare.ui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * A click on the overview bar brings the comparison table back.
 */
class OverviewToggleListener extends MouseAdapter {

    final ComparisonTabView tab;
    OverviewToggleListener(final ComparisonTabView tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(final MouseEvent e) {
        tab.hideOverview();
    }
}
