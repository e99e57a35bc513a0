/*
 * Returns the results to the first page. After the feature prompt it loads from offset 0, keeping
 * the owner's current page size.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import app.utils.Feature;

class ResetPageListener extends SelectionAdapter {

  final QueryResultsPanel owner;

  ResetPageListener(QueryResultsPanel owner) {
    this.owner = owner;
  }

  @Override public void widgetSelected(SelectionEvent event) {
    if (!AppRuntime.promptForFeature(owner.panel.getShell(), Feature.QUERY_PROFILER)) {
      return;
    }
    owner.loadPage(0, owner.pageSize);
  }
}
