/*
 * Holds what every connection-bound data view shares: the connection, a read-only flag taken from
 * that connection's config, and listeners run on state changes. Subclasses supply database,
 * collection and refresh. They may also override the defaults for _id projection, closing, history
 * context and selection. setReadOnly and subclass calls to fireStateChanged drive the listeners.
 * reportError may be called from any thread and posts its dialog to the UI thread.
 */
package t3.utils.swt.widgets;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Composite;

import app.utils.connman.Connection;
import t3.history.model.HistoryContext;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.paths.SelectionPath;

/**
 * Base of views that show data of one connection: the connection, the read-only lock, and
 * listeners told whenever the view's state changes (namespace, page size, view type ...).
 */
public abstract class DataViewComposite extends Composite {

    private Connection connection;
    private boolean readOnly;
    /**
     * Copy-on-write, so a listener may add or remove listeners while fireStateChanged iterates.
     * The loop sees the list as it was when the loop started.
     */
    private final List<Runnable> stateListeners = new CopyOnWriteArrayList<>();

    /**
     * @param connection the connection shown, or null when it is set later; its read-only lock
     *                   setting is the view's initial lock state
     */
    protected DataViewComposite(Composite parent, int style, Connection connection) {
        super(parent, style);
        setConnection(connection);
    }

    public Connection getConnection() {
        return connection;
    }

    /** Shows data of another connection; the lock follows that connection's read-only settings. */
    public void setConnection(Connection connection) {
        this.connection = connection;
        // With a null connection, or one without a config, the flag keeps its previous value.
        // Replacing the connection changes the flag without notifying the state listeners.
        if (connection != null && connection.getConfig() != null) {
            this.readOnly = connection.getConfig().isReadOnly();
        }
    }

    public abstract String getDatabase();

    public abstract String getCollection();

    /** True while the read-only lock is on. */
    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        // Listeners fire only on a real change, so setting the same value twice notifies once.
        if (this.readOnly != readOnly) {
            this.readOnly = readOnly;
            fireStateChanged();
        }
    }

    /** True when the query leaves out the _id field, so documents cannot be addressed. */
    public boolean isIdProjectedOut() {
        return false;
    }

    /** Whether the tab holding the view may be closed now. */
    public boolean isClosable() {
        return true;
    }

    /** Who, where and on what a change made in this view happens, for the collection history. */
    public HistoryContext createHistoryContext() {
        return new HistoryContext();
    }

    /** Where the selection lies, or null when nothing is selected. */
    public SelectionPath getSelectionPath() {
        return null;
    }

    /** Shows the data again. */
    public abstract void refresh();

    /** Shows the data again unless the view is already disposed. */
    public void refreshIfNotDisposed() {
        if (!isDisposed()) {
            refresh();
        }
    }

    public void addStateListener(Runnable listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(Runnable listener) {
        stateListeners.remove(listener);
    }

    /** Tells the state listeners that the view's state changed. */
    protected void fireStateChanged() {
        for (Runnable listener : stateListeners) {
            listener.run();
        }
    }

    /** Shows an error on the UI thread. */
    protected void reportError(String title, Throwable error) {
        if (isDisposed()) {
            return;
        }
        getDisplay().asyncExec(() -> {
            // Checked again inside the posted runnable, because the view can be disposed between
            // posting and running.
            if (!isDisposed()) {
                Dialogs.showError(getShell(), title, title, error);
            }
        });
    }
}
