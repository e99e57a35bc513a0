/*
 * Handles Download now for any AbstractUpdateDialog: it tracks the default CopyMode with the
 * dialog's analytics, starts downloadUpdates with the "-q" and keep-log arguments, and closes the
 * dialog.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.analytics.CopyMode;
import t3.utils.online.updates.UpdateTrigger;

class DownloadUpdateListener extends SelectionAdapter {
    final AbstractUpdateDialog dialog;

    DownloadUpdateListener(AbstractUpdateDialog dialog) {
        this.dialog = dialog;
        super();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        dialog.analytics.track(CopyMode.getDefault());
        dialog.updateManager.downloadUpdates("743", new String[]{"-q", "-Dinstall4j.keepLog=true"}, false, UpdateTrigger.MANUAL);
        // OK before close lets subclass Close handlers skip their update prompt.
        dialog.setReturnCode(Window.OK);
        dialog.close();
    }
}
