/*
 * Menu listener that calls the owning ViewMenu's refreshState on every menuShown, so item states
 * are computed when the menu opens rather than tracked continuously.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

/**
 * Resyncs the View menu with the active workspace each time it opens.
 */
class MenuStateListener extends MenuAdapter {

    final ViewMenu owner;

    MenuStateListener(ViewMenu owner) {
        this.owner = owner;
    }

    @Override
    public void menuShown(MenuEvent e) {
        owner.refreshState();
    }
}
