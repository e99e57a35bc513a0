/*
 * Shows the About dialog from the window's connection dialogs, parented on the main shell, when
 * the macOS application menu sends its About event.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * macOS application menu "About": shows the same About box as Help > About on other platforms.
 */
class MacAboutHandler implements Listener {

    final MainMenu owner;

    MacAboutHandler(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void handleEvent(Event event) {
        owner.appWindow.getConnectionDialogs().showAbout(AppWindow.getShell());
    }
}
