/*
 * Opens the LicenseDialog on the main shell with null given as the page, when the macOS
 * application menu sends its Preferences event.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import t3.utils.gui.dialogs.license.LicenseDialog;

/**
 * macOS application menu "Preferences...": opens the preferences dialog on its root page.
 */
class MacPreferencesHandler implements Listener {

    final MainMenu owner;

    MacPreferencesHandler(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void handleEvent(Event event) {
        LicenseDialog.open(AppWindow.getShell(), null);
    }
}
