package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import app.utils.Feature;

/**
 * Listens for a change in selection of collection, to load the results for this.
 */
class CollectionSelectListener extends SelectionAdapter {

  final ProfilerFilterBar filterBar;

  CollectionSelectListener(ProfilerFilterBar filterBar) {
    this.filterBar = filterBar;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    // A declined feature prompt leaves the selection's results unloaded.
    if (!AppRuntime.promptForFeature(filterBar.owner.getShell(), Feature.QUERY_PROFILER)) {
      return;
    }
    // Controls are disabled before the reload; the load callbacks re-enable them.
    filterBar.owner.setControlsEnabled(false);
    filterBar.owner.refreshStatus(false);
    filterBar.owner.reloadResults();
  }
}
