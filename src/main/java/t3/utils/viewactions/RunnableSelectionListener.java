/*
 * Runs the ViewAction's runnable on every selection of the attached widget, ignoring the event.
 */
package t3.utils.viewactions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionListener extends SelectionAdapter {
  final ViewAction    action;

  final OperationsPanel owner;

  RunnableSelectionListener(final OperationsPanel owner,
      final ViewAction action) {
    this.owner = owner;
    this.action = action;
  }

  @Override
  public void widgetSelected(final SelectionEvent selectionEvent) {
    action.runnable.run();
  }
}
