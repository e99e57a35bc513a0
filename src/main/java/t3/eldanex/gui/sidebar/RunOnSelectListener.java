/*
 * Runs the supplied action each time the widget this listener is attached to fires a selection
 * event, and ignores the event's details.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunOnSelectListener extends SelectionAdapter {

  final Runnable action;
  final CollapseToggleBar owner;

  RunOnSelectListener(CollapseToggleBar owner, Runnable action) {
    this.owner = owner;
    this.action = action;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    action.run();
  }
}
