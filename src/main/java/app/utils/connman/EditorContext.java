/*
 * Starts a replica set discovery in the background from the dialog's current settings and writes
 * the members it finds back on the UI thread. The dialog's buttons are disabled while the future
 * runs and enabled again on both success and failure. The callbacks run through an executor that
 * posts them to the shell's display, and every step checks the shell so that nothing touches a
 * closed dialog.
 */
package app.utils.connman;

import java.util.List;
import java.util.concurrent.CancellationException;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import t3.utils.connman.hosts.Server;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * The replica set "Discover" button: asks the first member in the list for the set's other members
 * in the background and fills the member list with the answer. Cancel stops a running discovery.
 */
class EditorContext extends SelectionAdapter {
    final ConnectionDialog dialog;

    EditorContext(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A second click while a discovery is running is ignored.
        if (dialog.connectionManager.isDiscoveryRunning()) {
            return;
        }
        final Shell shell = dialog.getShell();
        // Built from the current field values, which may not be saved yet.
        final ConnectionConfig seed = dialog.buildConnection();
        if (seed.getMembers().isEmpty()) {
            MessageDialogs.showInfoMessage(shell, "Discover", "Add at least one member of the replica set first.");
            return;
        }
        // Disabled before the future starts so that no other action can be started meanwhile; both
        // callbacks enable the buttons again.
        dialog.setButtonsEnabled(false);
        final ListenableFuture<List<Server>> future = dialog.connectionManager.discoverMembers(seed);
        Futures.addCallback(future, new FutureCallback<List<Server>>() {
            @Override
            public void onSuccess(List<Server> members) {
                if (shell.isDisposed()) {
                    return;
                }
                // The discovered servers replace the member list shown in the dialog.
                dialog.setReplicaMembers(new ReplicaSetInfo(null, members));
                dialog.setButtonsEnabled(true);
            }

            @Override
            public void onFailure(Throwable cause) {
                if (shell.isDisposed()) {
                    return;
                }
                dialog.setButtonsEnabled(true);
                // A cancelled discovery ends silently; only other failures are logged and shown to
                // the user.
                if (!(cause instanceof CancellationException)) {
                    Logger.warn(cause, "Replica set discovery failed.");
                    MessageDialogs.showErrorWithThrowable(shell, "Discover", "Could not discover the replica set members:", cause);
                }
            }
        }, command -> {
            // SWT widgets may only be used on the UI thread, so callbacks are posted there. If the
            // shell is already gone, the callback is dropped. The disposed checks inside the
            // callbacks cover a shell that closes between posting and running.
            if (!shell.isDisposed()) {
                shell.getDisplay().asyncExec(command);
            }
        });
    }
}
