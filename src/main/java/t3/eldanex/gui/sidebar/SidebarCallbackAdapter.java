/*
 * Adapts a Runnable to SidebarListener: activation runs the Runnable, and an expand or collapse
 * request sets AppWindow's layout visibility.
 */
package t3.eldanex.gui.sidebar;

import app.eldanex.gui.AppWindow;

class SidebarCallbackAdapter implements SidebarListener {

  final Runnable action;

  SidebarCallbackAdapter(Runnable r) {
    action = r;
  }

  @Override
  public void onActivate() {
    action.run();
  }

  @Override
  public void setExpanded(boolean expand) {
    AppWindow.getInstance().setLayoutVisible(expand);
  }
}
