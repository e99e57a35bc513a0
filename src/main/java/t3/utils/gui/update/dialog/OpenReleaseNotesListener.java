/*
 * Opens the release-notes URL configured in AppConfig.RELEASE_NOTES through SWT Program.launch,
 * which hands it to the system's associated program.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

import app.utils.AppConfig;

class OpenReleaseNotesListener extends SelectionAdapter {
    final BaseUpdateDialog contextItem;

    OpenReleaseNotesListener(BaseUpdateDialog n) {
        contextItem = n;
        super();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Program.launch(AppConfig.RELEASE_NOTES.getUrl());
    }
}
