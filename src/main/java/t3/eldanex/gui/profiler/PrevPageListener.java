/*
 * Moves the owner's results to the previous page, but only after AppRuntime.promptForFeature
 * allows the query profiler feature; otherwise the click does nothing.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import app.utils.Feature;

class PrevPageListener extends SelectionAdapter {

  final QueryResultsPanel owner;

  PrevPageListener(QueryResultsPanel owner) {
    this.owner = owner;
  }

  @Override public void widgetSelected(SelectionEvent event) {
    if (!AppRuntime.promptForFeature(owner.panel.getShell(), Feature.QUERY_PROFILER)) {
      return;
    }
    owner.showPrevPage();
  }
}
