/*
 * Profiler panel tied to a CollectionTab. Asking it to show the results view only writes
 * RESULTS_TAB into the owner's kind field and changes nothing in the panel itself; every other
 * constructor argument goes to ProfilerPanelBase.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.shell.ProfilerPanelBase;
import t3.eldanex.gui.shell.ShellProfilerOptions;
import app.utils.gui.TabViewKind;

public class ResultsTabComposite extends ProfilerPanelBase {

  final CollectionTab owner;

  public ResultsTabComposite(final CollectionTab collectionTab, final Composite parent, final int style,
      final SelectionAdapter focusListener, final ShellProfilerOptions options) {
    super(parent, style, focusListener, options);
    this.owner = collectionTab;
  }

  @Override
  public void setResultsView() {
    this.owner.kind = TabViewKind.RESULTS_TAB;
  }
}
