/*
 * Calls the owning panel's handleAction on each widget selection, without inspecting the event.
 */
package t3.utils.viewactions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionSelectionListener extends SelectionAdapter {
  final OperationsPanel owner;

  ActionSelectionListener(final OperationsPanel owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(final SelectionEvent event) {
    owner.handleAction();
  }
}
