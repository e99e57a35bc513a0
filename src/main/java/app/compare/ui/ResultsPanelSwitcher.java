/*
 * A comparison panel that, when activated, records the results tab as the view's active area. Its
 * other behaviour and the constructor flags are passed on to ComparisonPanelBase.
 */
package app.compare.ui;

import org.eclipse.swt.widgets.Composite;

import t3.compare.ui.panels.ComparisonPanelBase;
import app.utils.docsview.DocsViewModel;
import app.utils.gui.ActiveArea;

class ResultsPanelSwitcher extends ComparisonPanelBase {

    ResultsPanelSwitcher(final CompareResultsView resultsView, final Composite parent, final DocsViewModel docsViewModel, final boolean hideUntilUpdated, final boolean showComment) {
        super(parent, docsViewModel, hideUntilUpdated, showComment);
        this.view = resultsView;
    }

    final CompareResultsView view;

    @Override
    public void onActivated() {
        this.view.activeArea = ActiveArea.RESULTS_TAB;
    }

}
