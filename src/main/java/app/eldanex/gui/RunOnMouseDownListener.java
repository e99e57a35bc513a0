/*
 * Runs the given action on every mouse-down event of the control it is attached to, without
 * checking which button was pressed.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

@SuppressWarnings("ClassCanBeRecord")
class RunOnMouseDownListener extends MouseAdapter {
  final ClickableOwner owner;
  final Runnable action;

  RunOnMouseDownListener(
      final ClickableOwner owner,
      final Runnable action
  ) {
    this.owner = owner;
    this.action = action;
  }

  @Override
  public void mouseDown(final MouseEvent arg0) {
    action.run();
  }
}
