/*
 * Contract for sidebar entries whose highlighted state is set from outside.
 */
package t3.eldanex.gui.sidebar;

/** A clickable entry of the sidebar that is marked active while what it opened is shown. */
public interface SidebarEntry {

    void setActive(boolean active);
}
