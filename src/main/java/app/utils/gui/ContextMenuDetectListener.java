/*
 * Forwards every menu-detect event to its TextWithContextMenu, whose populateMenu refills the
 * pop-up before SWT shows it.
 */
package app.utils.gui;

import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;

/**
 * Rebuilds the text widget's pop-up menu each time a menu is requested.
 */
class ContextMenuDetectListener implements MenuDetectListener {
	final TextWithContextMenu owner;

	ContextMenuDetectListener(TextWithContextMenu owner) {
		this.owner = owner;
	}

	@Override
	public void menuDetected(MenuDetectEvent e) {
		owner.populateMenu();
	}
}
