/*
 * Reloads the owner's current page, first applying the page size chosen in pageSizeCombo. This
 * happens only after the feature prompt and while the owner isn't busy.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.Platform;

class ProfilerSwitchListener extends SelectionAdapter {

  final QueryResultsPanel owner;
  // On Windows the first selection is skipped.
  boolean skipNextSelection = Platform.isWindows();

  ProfilerSwitchListener(QueryResultsPanel owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    if (!AppRuntime.promptForFeature(owner.panel.getShell(), Feature.QUERY_PROFILER)) {
      return;
    }
    if (owner.busy) {
      return;
    }

    // The skip flag is consumed only by the first event that gets past the feature prompt and the
    // busy check.
    if (skipNextSelection) {
      skipNextSelection = false;
      return;
    }

    owner.pageSizeCombo.setEnabled(false);
    owner.pageSizeCombo.getParent().layout(true, true);

    // Apply the selected page size before loading.
    if (owner.pageSizeCombo.getSelectionIndex() >= 0) {
      owner.updatePageSizeFromText(true);
    }
    owner.loadPage(owner.offset, owner.pageSize);
  }
}
