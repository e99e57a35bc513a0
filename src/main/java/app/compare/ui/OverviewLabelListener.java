/*
 * Mouse-up on the overview bar's title calls hideOverview, restoring the comparison table in place
 * of the bar.
 */
package app.compare.ui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * A click on the overview bar's title brings the comparison table back.
 */
class OverviewLabelListener extends MouseAdapter {

    final ComparisonTabView tab;
    OverviewLabelListener(final ComparisonTabView tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(final MouseEvent e) {
        tab.hideOverview();
    }
}
