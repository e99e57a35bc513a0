/*
 * Handles the shared folder button: it checks the team sharing feature and then shows the access
 * dialog for the Query Manager.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.explorer.tree.sharing.AccessDialog;

/**
 * The Query Manager's "New shared folder" button: starts creating a shared folder (team sharing).
 */
class EldeRexListener extends SelectionAdapter {

    final BookmarkTab host;

    EldeRexListener(BookmarkTab host) {
        this.host = host;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // When the feature prompt returns false, no dialog is shown.
        if (!AppRuntime.promptForFeature(host.getShell(), Feature.TEAM_SHARING)) {
            return;
        }
        new AccessDialog().showFor("Query Manager");
    }
}
