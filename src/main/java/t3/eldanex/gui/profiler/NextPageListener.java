/*
 * Handles clicks on the next-page button. It asks the runtime for the query-profiler feature on
 * the panel's shell, and moves the results panel forward a page only when that prompt returns
 * true.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import app.utils.Feature;

class NextPageListener extends SelectionAdapter
{
	final QueryResultsPanel panel;
	NextPageListener(QueryResultsPanel queryResultsPanel) {
		this.panel = queryResultsPanel;
	}
	@Override
	public void widgetSelected(final SelectionEvent e) {
		if (!AppRuntime.promptForFeature(this.panel.panel.getShell(), Feature.QUERY_PROFILER)) {
			return;
		}
		this.panel.showNextPage();
	}

}
