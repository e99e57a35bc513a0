/*
 * Switches to grouping by query hash when queryShapeButton becomes selected and the feature prompt
 * allows it. It unchecks exactQueryButton, disables controls, sets groupByQueryHash and reloads
 * status and results.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import app.utils.Feature;

/**
 * Listens for the query shape button being selected, to group results by
 * query hash.
 */
class ProfilerOnListener extends SelectionAdapter {

  final QueryProfilerTab owner;

  ProfilerOnListener(QueryProfilerTab owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    if (owner.queryShapeButton.getSelection()) {
      if (!AppRuntime.promptForFeature(owner.getShell(), Feature.QUERY_PROFILER)) {
        return;
      }
      // Unchecking the other button by hand keeps the two choices mutually exclusive.
      owner.exactQueryButton.setSelection(false);
      owner.setControlsEnabled(false);
      owner.groupByQueryHash = true;
      owner.refreshStatus(false);
      owner.reloadResults();
    }
  }
}
