/*
 * Empties the owning operations pane's operations tree each time the widget this listener is
 * attached to is selected.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearSelectionListener extends SelectionAdapter {

  final OperationsPane owner;

  ClearSelectionListener(OperationsPane owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    owner.operationsTree.clear();
  }
}
