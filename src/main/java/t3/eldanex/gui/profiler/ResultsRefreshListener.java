/*
 * Registered on the duration combo by ProfilerFilterBar. After the feature prompt it disables the
 * tab's controls and reloads status and results; ProfilerFilterBar re-enables the controls when
 * the query ends.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import app.utils.Feature;

/**
 * Listens for a change of the duration, to reload the profiler results.
 */
class ResultsRefreshListener extends SelectionAdapter {

  final ProfilerFilterBar filterBar;

  ResultsRefreshListener(ProfilerFilterBar filterBar) {
    this.filterBar = filterBar;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    if (!AppRuntime.promptForFeature(filterBar.owner.getShell(), Feature.QUERY_PROFILER)) {
      return;
    }
    filterBar.owner.setControlsEnabled(false);
    filterBar.owner.refreshStatus(false);
    filterBar.owner.reloadResults();
  }
}
