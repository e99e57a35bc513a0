/*
 * Switches the owning collection tab to its results tab when the widget is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.gui.CollectionTabType;

public class ResultsTabListener extends SelectionAdapter {
  final CollectionTab owner;

  public ResultsTabListener(CollectionTab owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    // The field is set first so that showSelectedTab acts on the results tab.
    owner.selectedTab = CollectionTabType.RESULTS_TAB;
    owner.showSelectedTab();
  }
}
