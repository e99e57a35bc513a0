/*
 * Switches the results to exact-query mode when exactQueryButton becomes selected. After the
 * feature prompt it unchecks queryShapeButton, disables the tab's controls, clears
 * groupByQueryHash and reloads status and results.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import app.utils.Feature;

/**
 * Listens for the exact query button being selected, to stop grouping results
 * by query hash.
 */
class ProfilerOffListener extends SelectionAdapter {

  final QueryProfilerTab owner;

  ProfilerOffListener(QueryProfilerTab owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    // Deselection events are ignored; only the button turning on has an effect.
    if (owner.exactQueryButton.getSelection()) {
      if (!AppRuntime.promptForFeature(owner.getShell(), Feature.QUERY_PROFILER)) {
        return;
      }
      owner.queryShapeButton.setSelection(false);
      owner.setControlsEnabled(false);
      owner.groupByQueryHash = false;
      owner.refreshStatus(false);
      owner.reloadResults();
    }
  }
}
