/*
 * Holds the connection chosen for one role of a drop zone and keeps the zone's label and link in
 * step with it. Every change goes through updateConnection, which stores the connection, redraws
 * the zone and then calls each change listener with the new value (null when cleared).
 * setDropTarget must build the widgets before anything is shown. Changes made before that are
 * stored and reported but not displayed until then.
 */
package t3.utils.export.importer;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * The connection chosen in a connection drop zone: shows it in the zone with links to pick
 * another or clear it, opens a connection chosen by id (or dropped from the tree), and tells its
 * listeners about every change.
 */
class ConnectionModel {

    private final String role;
    /**
     * A copy-on-write list: notification iterates a snapshot, so a listener added while the
     * listeners run is not called for the current change.
     */
    private final List<Consumer> listeners = new CopyOnWriteArrayList<>();
    private Connection connection;
    private Label label;
    private Link link;

    ConnectionModel(ConnectionRole role) {
        this(role.string);
    }

    ConnectionModel(String role) {
        this.role = role;
    }

    /** Builds the line showing the connection inside the zone. */
    void setDropTarget(Composite target) {
        label = new Label(target, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        link = new Link(target, SWT.NONE);
        ConnectionPickerCallback picker = new ConnectionPickerCallback(this);
        // The link's href decides the action: "clear" clears the choice, and any other href (the
        // "pick" links) opens the picker.
        link.addListener(SWT.Selection, e -> {
            if ("clear".equals(e.text)) {
                picker.onClear();
            } else {
                picker.onPick();
            }
        });
        refresh();
    }

    /** Opens the saved connection with the id and makes it the chosen one. */
    void selectConnection(UUID connectionId, Shell shell) {
        if (connectionId == null) {
            return;
        }
        Connection opened = AppWindow.getInstance().getMongoApp().findConnection(connectionId, true);
        // When the connection cannot be opened, the user gets a warning, and the current choice
        // and the listeners are left untouched.
        if (opened == null) {
            MessageDialogs.showWarning(shell, role + " connection",
                    ConnectionMessages.openFailedMessage(role.toLowerCase()));
            return;
        }
        updateConnection(opened);
    }

    /** Clears the choice when it is the connection with the id. */
    void clearConnection(UUID connectionId, Shell shell) {
        // Only the chosen connection is cleared; a different id, or no current choice, changes
        // nothing and notifies no one.
        if (connection != null && connection.getId().equals(connectionId)) {
            updateConnection(null);
        }
    }

    Connection getConnection() {
        return connection;
    }

    void setConnection(Connection connection) {
        updateConnection(connection);
    }

    /** Makes the connection (or none) the chosen one and tells the listeners. */
    void updateConnection(Connection connection) {
        this.connection = connection;
        refresh();
        for (Consumer listener : listeners) {
            listener.accept(connection);
        }
    }

    void addChangeListener(Consumer listener) {
        listeners.add(listener);
    }

    private void refresh() {
        // Does nothing before setDropTarget has built the label, or after the label is disposed.
        if (label == null || label.isDisposed()) {
            return;
        }
        label.setText(role + ": " + (connection == null ? "drop a connection here or choose one" : connection.getDisplayName()));
        link.setText(connection == null ? "<a href=\"pick\">Choose...</a>"
                : "<a href=\"pick\">Change...</a>  <a href=\"clear\">Clear</a>");
        // Re-lays out the zone because the label and link texts change length between the empty
        // and chosen states.
        label.getParent().layout(true, true);
    }
}
