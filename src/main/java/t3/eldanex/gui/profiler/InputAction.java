/*
 * Handles the results table's refresh click: once the feature prompt passes, it asks the owning
 * panel to reload at the offset and page size the panel holds at that moment.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import app.utils.Feature;

/**
 * The results table's Refresh button: reloads the page being shown, keeping offset and page size.
 */
class InputAction extends SelectionAdapter {

  final QueryResultsPanel owner;

  InputAction(QueryResultsPanel owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    if (!AppRuntime.promptForFeature(owner.panel.getShell(), Feature.QUERY_PROFILER)) {
      return;
    }
    owner.loadPage(owner.offset, owner.pageSize);
  }
}
