/*
 * Hover handler for a sidebar tab. Entering a tab that is neither flagged active nor reported
 * active by its supplier paints the hover background. Leaving the tab restores its normal
 * background through updateBackground.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;

import app.utils.gui.Colors;
import t3.utils.gui.theming.Theme;

class TabHoverListener extends MouseTrackAdapter {

	final SidebarItemBase tab;

	TabHoverListener(SidebarItemBase sidebarTab) {
		this.tab = sidebarTab;
	}

	@Override
	public void mouseEnter(MouseEvent e) {
		// The supplier's result is cast to Boolean and unboxed, so it must return a non-null
		// Boolean.
		if (!tab.active && !(Boolean) tab.activeSupplier.get()) {
			// If the theme has no hover colour, the fallback is RGB 247, 247, 247.
			tab.setBackground(Theme.getColor("tab-non-selection-hover-background",
					Colors.rgb(247, 247, 247)));
		}
	}

	@Override
	public void mouseExit(MouseEvent e) {
		tab.updateBackground();
	}
}
