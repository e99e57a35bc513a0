package app.utils.connman;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.veltavio.config.SqlConnection;

/**
 * A small window that shows the progress of a long operation (mostly connecting) with a busy bar,
 * the latest status line and a Cancel button. As a {@link ConnectionListener} it opens with the
 * first status, and closes and tells its exec listeners when the operation finishes. Callbacks may
 * come from any thread.
 */
public class ProgressDialog implements ConnectionListener {

    private final Shell parentShell;
    private final boolean cancelable;
    private final List<CancelListener> cancelListeners = new CopyOnWriteArrayList<>();
    private final List<Listener> cancelEventListeners = new CopyOnWriteArrayList<>();
    private final List<ExecListener> execListeners = new CopyOnWriteArrayList<>();

    private Shell shell;
    private Label headerLabel;
    private Label statusLabel;
    private Button cancelButton;
    private String title = "Connecting";
    private String header;
    private String name;
    private String status = "";
    private ProgressOptions options;
    private volatile boolean finished;
    private volatile Throwable error;

    /**
     * Opens at once over the given composite's shell, e.g. for a restore running in a tab.
     */
    public ProgressDialog(final Composite parent) {
        this(parent.getShell(), true);
        runOnUi(this::show);
    }

    private ProgressDialog(final Shell parentShell, final boolean cancelable) {
        this.parentShell = parentShell;
        this.cancelable = cancelable;
    }

    /**
     * A cancellable progress dialog over the shell, shown when the operation reports its first
     * status.
     */
    public static ProgressDialog forShell(final Shell shell) {
        return new ProgressDialog(shell, true);
    }

    /**
     * @param cancelable whether the dialog offers a Cancel button
     */
    public static ProgressDialog create(final Shell shell, final boolean cancelable) {
        return new ProgressDialog(shell, cancelable);
    }

    // ------------------------------------------------------------------ set-up

    public void setTitle(final String title) {
        this.title = title;
        runOnUi(() -> {
            if (isOpen()) {
                shell.setText(title);
            }
        });
    }

    /**
     * @param header what is being done, e.g. "Testing connection"
     * @param name   what it is done to, e.g. the connection's name
     */
    public void setHeader(final String header, final String name) {
        this.header = header;
        this.name = name;
        runOnUi(this::updateHeader);
    }

    public void setConnection(final SqlConnection connection) {
        setHeader("Connecting", connection == null ? null : connection.getName());
    }

    public void setItem(final SettingsItem item) {
        setHeader("Connecting", item == null ? null : item.getName());
    }

    /**
     * Options of the operation being shown (kept with the dialog).
     */
    public void setOptions(final ProgressOptions options) {
        this.options = options;
    }

    public void addCancelListener(final CancelListener listener) {
        cancelListeners.add(listener);
    }

    /**
     * A cancel listener that gets the Cancel button's event.
     */
    public void addCancelListener(final Listener listener) {
        cancelEventListeners.add(listener);
    }

    public void addExecListener(final ExecListener listener) {
        execListeners.add(listener);
    }

    /**
     * Closes the dialog; the operation itself is not affected.
     */
    public void close() {
        runOnUi(() -> {
            if (isOpen()) {
                shell.dispose();
            }
        });
    }

    // ------------------------------------------------------------------ ConnectionListener

    @Override
    public String getName() {
        return name;
    }

    /**
     * The error the operation failed with (not when cancelled), or null.
     */
    public Throwable getError() {
        return error;
    }

    @Override
    public void onStatus(final String status) {
        this.status = status == null ? "" : status;
        runOnUi(() -> {
            if (finished) {
                return;
            }
            show();
            statusLabel.setText(this.status);
            shell.layout(true, true);
        });
    }

    @Override
    public void onComplete(final String message, final boolean success, final Throwable error, final boolean cancelled) {
        if (!success && !cancelled) {
            Logger.info("{} failed: {}", name == null ? title : name, message);
            this.error = error;
        }
        if (message != null) {
            onStatus(message);
        }
    }

    @Override
    public void onFinish() {
        finished = true;
        runOnUi(() -> {
            if (isOpen()) {
                shell.dispose();
            }
            for (ExecListener listener : execListeners) {
                listener.onExecuted();
            }
        });
    }

    // ------------------------------------------------------------------ window

    private boolean isOpen() {
        return shell != null && !shell.isDisposed();
    }

    private void show() {
        if (isOpen()) {
            return;
        }
        shell = parentShell == null || parentShell.isDisposed()
                ? new Shell(Display.getDefault(), SWT.DIALOG_TRIM)
                : new Shell(parentShell, SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
        shell.setText(title);
        shell.setLayout(new GridLayout(1, false));

        headerLabel = new Label(shell, SWT.WRAP);
        headerLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        updateHeader();

        ProgressBar bar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.INDETERMINATE);
        GridData barData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        barData.widthHint = 360;
        bar.setLayoutData(barData);

        statusLabel = new Label(shell, SWT.WRAP);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        statusLabel.setText(status);

        if (cancelable) {
            Composite buttons = new Composite(shell, SWT.NONE);
            buttons.setLayout(new GridLayout(1, false));
            buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
            cancelButton = new Button(buttons, SWT.PUSH);
            cancelButton.setText("Cancel");
            cancelButton.addListener(SWT.Selection, this::cancel);
            // Closing the window with its close box counts as cancelling.
            shell.addListener(SWT.Close, event -> {
                event.doit = false;
                cancel(event);
            });
        }

        shell.pack();
        if (parentShell != null && !parentShell.isDisposed()) {
            var parentBounds = parentShell.getBounds();
            var size = shell.getSize();
            shell.setLocation(parentBounds.x + (parentBounds.width - size.x) / 2,
                    parentBounds.y + (parentBounds.height - size.y) / 3);
        }
        shell.open();
    }

    private void updateHeader() {
        if (headerLabel == null || headerLabel.isDisposed()) {
            return;
        }
        String text = header == null ? title : header;
        headerLabel.setText(name == null || name.isEmpty() ? text : text + " \"" + name + "\"");
    }

    private void cancel(final Event event) {
        if (cancelButton != null && !cancelButton.isDisposed()) {
            // A plain cancel stops the operation, which then closes the dialog; an event listener
            // may ask first and keep the operation running.
            cancelButton.setEnabled(!cancelEventListeners.isEmpty());
        }
        for (CancelListener listener : cancelListeners) {
            listener.onCancel();
        }
        for (Listener listener : cancelEventListeners) {
            listener.handleEvent(event);
        }
    }

    private void runOnUi(final Runnable task) {
        Display display = parentShell != null && !parentShell.isDisposed() ? parentShell.getDisplay() : Display.getDefault();
        if (display.isDisposed()) {
            return;
        }
        if (display.getThread() == Thread.currentThread()) {
            task.run();
        } else {
            display.asyncExec(task);
        }
    }
}
