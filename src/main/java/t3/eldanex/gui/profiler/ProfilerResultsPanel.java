/*
 * Adapts the results panel to the query profiler tab. Row selections go to the owning tab.
 * Finished and failed queries run the base handlers first, which clear the busy flag, and then
 * re-enable the tab's controls. Query errors go through the feature prompt before the tab is
 * re-enabled and its status refreshed.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.widgets.Composite;

import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.QueryHandle;
import app.utils.connman.Connection;
import app.utils.document.DocumentField;

class ProfilerResultsPanel extends QueryResultsPanel {
	final QueryProfilerTab owner;

	ProfilerResultsPanel(final QueryProfilerTab queryProfilerTab, final Composite parent, final Connection connection, final ResultsViewMode viewType) {
		super(parent, connection, viewType);
		this.owner = queryProfilerTab;
	}

	@Override
	public boolean onRowSelected(final DocumentField selectedDoc) {
		// Returning true reports the selection as handled, unlike the base panel, which returns
		// false.
		this.owner.selectDocument(selectedDoc);
		return true;
	}

	@Override
	public void onQueryFinished() {
		// The base call comes first so the panel is no longer busy by the time the tab's controls
		// become usable again.
		super.onQueryFinished();
		this.owner.setControlsEnabled(true);
	}

	@Override
	public void onQueryFailed(final String rowKey, final Throwable error) {
		super.onQueryFailed(rowKey, error);
		this.owner.setControlsEnabled(true);
	}

	@Override
	public void onQueryError(final QueryHandle queryResult, final Throwable error) {
		// Owner controls are re-enabled and status refreshed only after the feature prompt passes.
		if (!AppRuntime.promptForFeature(this.owner.getShell(), Feature.QUERY_PROFILER)) {
			return;
		}
		this.owner.setControlsEnabled(true);
		this.owner.refreshStatus(false);
	}
}
