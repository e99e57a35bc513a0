/*
 * Runs the supplied action on every mouse-up over the control this listener is attached to,
 * whatever the button or position.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class RunOnMouseUpListener extends MouseAdapter {

  final Runnable action;
  final CollapseToggleBar owner;

  RunOnMouseUpListener(CollapseToggleBar owner, Runnable action) {
    this.owner = owner;
    this.action = action;
  }

  @Override
  public void mouseUp(MouseEvent e) {
    action.run();
  }
}
