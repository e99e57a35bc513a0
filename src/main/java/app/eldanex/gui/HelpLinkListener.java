/*
 * Opens the URL of the AppConfig entry given at construction each time the Help item is chosen.
 * The URL is handed to the platform's default program for it, normally the browser.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import app.utils.AppConfig;

/**
 * Help menu link: opens the page in the system browser.
 */
class HelpLinkListener extends SelectionAdapter {

    final MainMenu owner;
    final AppConfig link;

    HelpLinkListener(MainMenu owner, AppConfig link) {
        this.owner = owner;
        this.link = link;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Program.launch(link.getUrl());
    }
}
