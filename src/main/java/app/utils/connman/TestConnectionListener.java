/*
 * Handles the Test Connection button. In the SSL/SSH dialog it hands the test to that dialog;
 * otherwise it builds a config from the connection dialog's fields and connects with it without
 * saving. Progress and status callbacks go both to a progress dialog and to an OperationStatus.
 * When the connection future completes, the connection is released and the result is reported on
 * the UI thread. The dialog's buttons stay disabled from the start of the test until that report.
 */
package app.utils.connman;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import t3.utils.gui.dialogs.DialogCredentialProvider;

/**
 * "Test Connection" of the connection dialog (or of the SSL/SSH override dialog): connects with
 * the settings shown, without saving them, reports the outcome and closes the test connection.
 */
class TestConnectionListener extends SelectionAdapter {

    /**
     * Exactly one of dialog and sslSshDialog is set, and widgetSelected picks its path by which
     * one is non-null.
     */
    final ConnectionDialog dialog;
    final ConnectionSslSshDialog sslSshDialog;

    TestConnectionListener(ConnectionDialog dialog) {
        this.dialog = dialog;
        this.sslSshDialog = null;
    }

    TestConnectionListener(ConnectionSslSshDialog sslSshDialog) {
        this.dialog = null;
        this.sslSshDialog = sslSshDialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (sslSshDialog != null) {
            sslSshDialog.testConnection();
        } else {
            testDialogSettings();
        }
    }

    private void testDialogSettings() {
        ConnectionConfig config;
        try {
            // Any failure while reading or checking the fields is shown and nothing is started, so
            // the buttons are never disabled in that case.
            dialog.collectFields();
            config = dialog.buildConnection();
        } catch (Exception error) {
            dialog.showError(error);
            return;
        }
        Shell shell = dialog.getShell();
        dialog.setButtonsEnabled(false);

        ProgressDialog progress = ProgressDialog.create(shell, true);
        progress.setHeader("Testing connection", config.getDisplayName());
        OperationStatus status = new OperationStatus();
        // onFinish goes only to the progress dialog; the status keeps just the messages and the
        // outcome that report later uses.
        ConnectionListener listener = new ConnectionListener() {
            @Override
            public String getName() {
                return progress.getName();
            }

            @Override
            public void onComplete(String message, boolean success, Throwable error, boolean cancelled) {
                status.onComplete(message, success, error, cancelled);
                progress.onComplete(message, success, error, cancelled);
            }

            @Override
            public void onStatus(String message) {
                status.onStatus(message);
                progress.onStatus(message);
            }

            @Override
            public void onFinish() {
                progress.onFinish();
            }
        };
        progress.addCancelListener(() -> dialog.connectionManager.cancelConnect());

        ListenableFuture<Connection> future =
                dialog.connectionManager.connect(config, ConnectionOperation.CONNECT_EDIT_TASK, new DialogCredentialProvider(shell), listener);
        // directExecutor runs this on whichever thread completes the future, so no widget is
        // touched here. Futures.getDone throws when the connect failed or was cancelled, and that
        // error is kept in status.
        future.addListener(() -> {
            Connection connection = null;
            try {
                connection = Futures.getDone(future);
            } catch (Exception error) {
                status.addError(error);
            }
            final Connection tested = connection;
            // The server version is read before the connection is released, since the connection
            // is not used after release.
            String version = tested != null && tested.isVersionKnown() ? tested.getServerVersion().toFullString() : null;
            if (tested != null) {
                dialog.connectionManager.release(tested);
            }
            // SWT widgets may only be used on the UI thread, hence asyncExec.
            shell.getDisplay().asyncExec(() -> report(shell, config, tested != null, version, status));
        }, MoreExecutors.directExecutor());
    }

    private void report(Shell shell, ConnectionConfig config, boolean success, String version, OperationStatus status) {
        // The dialog may have been closed while the test ran.
        if (shell.isDisposed()) {
            return;
        }
        dialog.setButtonsEnabled(true);
        if (success) {
            MessageDialog.openInformation(shell, "Test Connection", "Connection to " + config.getDisplayName(true)
                    + " was successful." + (version == null ? "" : "\nServer version: " + version));
        } else if (status.getError() != null) {
            Logger.info("Test connection to {} failed: {}", config.getDisplayName(true), status.getError().getMessage());
            MessageDialog.openError(shell, "Test Connection", status.getError().getMessage());
        } else if (status.getName() != null && !status.getName().toLowerCase().contains("cancel")) {
            MessageDialog.openError(shell, "Test Connection", status.getName());
        }
    }
}
