/*
 * Mouse listener: releasing a button over its control calls showOverview, collapsing the
 * comparison table to the overview bar.
 */
package app.compare.ui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * A click on the comparison table's header collapses the table to the overview bar.
 */
class OverviewBarListener extends MouseAdapter {

    final ComparisonTabView tab;
    OverviewBarListener(final ComparisonTabView tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(final MouseEvent e) {
        tab.showOverview();
    }
}
