/*
 * Mouse-up handler for a sidebar entry. When the window's layout is ready, it hides the layout
 * instead of running the action. Otherwise it activates the entry if the layout is collapsed, then
 * runs the supplied action.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

import app.eldanex.gui.AppWindow;

class PaneMouseUpListener extends MouseAdapter {

	final Runnable action;
	final SidebarEntry owner;

	PaneMouseUpListener(SidebarEntry sidebarEntry, Runnable runnable) {
		this.owner = sidebarEntry;
		this.action = runnable;
	}

	@Override
	public void mouseUp(MouseEvent e) {
		if (AppWindow.getInstance().isLayoutReady()) {
			AppWindow.getInstance().setLayoutVisible(false);
		} else {
			if (AppWindow.getInstance().getLayout().isCollapsed()) {
				// Activation happens before the action runs, and only when the layout is
				// collapsed.
				owner.setActive(true);
			}
			action.run();
		}
	}
}
