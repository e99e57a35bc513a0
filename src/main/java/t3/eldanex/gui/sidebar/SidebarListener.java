/*
 * Two callbacks for a sidebar entry: one when it is activated, and one that carries the requested
 * expanded state.
 */
package t3.eldanex.gui.sidebar;

interface SidebarListener {
  void onActivate();

  void setExpanded(boolean expand);
}
