package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

import app.eldanex.gui.AppWindow;

class SidebarMouseUpListener extends MouseAdapter {


  final Runnable action;
  final SidebarButton owner;

  SidebarMouseUpListener(SidebarButton owner, Runnable action) {
    this.owner = owner;
    this.action = action;
  }

  @Override
  public void mouseUp(MouseEvent e) {
    if (AppWindow.getInstance().isLayoutReady()) {
      // hide the layout instead of running the action
      AppWindow.getInstance().setLayoutVisible(false);
      return;
    }

    // if the sidebar is collapsed, mark this button as active
    if (AppWindow.getInstance().getLayout().isCollapsed()) {
      owner.setActive(true);
    }

    // Reached in both collapsed and expanded states. When collapsed, the button is marked active
    // before the action runs.
    action.run();
  }
}
