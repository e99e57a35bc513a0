/*
 * Adapts QueryResultsPanel to the profiler tab. Row selection, refresh and query outcomes are
 * routed to the owning QueryProfilerTab, and buildJsonBar adds the duration and collection combos
 * that the tab keeps. Every query end, whether finished, failed or in error, re-enables the tab's
 * controls, matching the listeners that disable them before reloading.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.profiler.model.DurationFilters;
import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.QueryHandle;
import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Results panel of the query profiler tab, with a bar for choosing the
 * duration and the collection of the results.
 */
class ProfilerFilterBar extends QueryResultsPanel {
  final QueryProfilerTab owner;

  ProfilerFilterBar(QueryProfilerTab owner, Composite parent, Connection profiledConnection,
      ResultsViewMode viewMode) {
    // Assigned before the superclass constructor runs.
    this.owner = owner;
    // Overrides here, such as buildJsonBar, dereference owner, so any of them reached from this
    // superclass constructor relies on the assignment above.
    super(parent, profiledConnection, viewMode);
  }

  @Override
  public boolean onRowSelected(DocumentField selectedDocument) {
    // Returning false while the results table is busy makes ResultsSelectionListener set doit to
    // false, so the selection is not taken up.
    if (!owner.resultsTable.isBusy()) {
      owner.updateResults(selectedDocument);
      return true;
    }
    return false;
  }

  @Override
  public void refresh() {
    if (!AppRuntime.promptForFeature(owner.getShell(), Feature.QUERY_PROFILER)) {
      return;
    }
    // Unlike the combo listeners, refresh only refreshes the status and doesn't call
    // reloadResults.
    owner.setControlsEnabled(false);
    owner.refreshStatus(false);
  }

  @Override
  public void onQueryFinished() {
    super.onQueryFinished();
    owner.setControlsEnabled(true);
  }

  @Override
  public void onQueryFailed(String namespace, Throwable error) {
    super.onQueryFailed(namespace, error);
    owner.setControlsEnabled(true);
  }

  @Override
  public void onQueryError(QueryHandle queryHandle, Throwable error) {
    // The error dialog is skipped once the shell is disposed, but the controls are still
    // re-enabled and the status refreshed.
    if (!SwtUtils.isDisposed(owner.getShell())) {
      MessageDialogs.showThrowableDialog(owner.getShell(), "Failed to execute", error);
    }
    super.onQueryError(queryHandle, error);
    owner.setControlsEnabled(true);
    owner.refreshStatus(false);
  }

  @Override
  public void buildJsonBar(Composite parent) {
    Composite filterComp = new Composite(parent, SWT.NONE);
    filterComp.setLayout(GridLayoutBuilder.create().numColumns(4).build());
    filterComp.setLayoutData(GridDataBuilder.create()
        .align(SWT.END, SWT.CENTER)
        .grab(true, false)
        .build());

    Label label = new Label(filterComp, SWT.NONE);
    label.setText("Results for last:");
    owner.durationCombo = new Combo(filterComp, SWT.READ_ONLY);
    owner.durationCombo.setLayout(GridLayoutBuilder.create().build());
    owner.durationCombo.setLayoutData(GridDataBuilder.create()
        .size(125, SWT.DEFAULT)
        .build());
    owner.durationCombo.setItems(DurationFilters.getDurationDescriptions());
    // Index 2 selects the third description from DurationFilters as the default duration.
    owner.durationCombo.select(2);
    owner.durationCombo.addSelectionListener(new ResultsRefreshListener(this));

    new Label(filterComp, SWT.NONE).setText("Collection:");
    // The collection combo gets no items here; changing its selection reloads results through
    // CollectionSelectListener.
    owner.collectionCombo = new Combo(filterComp, SWT.READ_ONLY);
    owner.collectionCombo.setLayout(GridLayoutBuilder.create().build());
    owner.collectionCombo.setLayoutData(GridDataBuilder.create()
        .size(150, SWT.DEFAULT)
        .build());
    owner.collectionCombo.addSelectionListener(new CollectionSelectListener(this));
  }
}
