/*
 * Shows which connection a dialog works on as an icon, a text and a link in one row. The link
 * offers "Connect..." when nothing is chosen, or "Change..." and "Clear" otherwise. Clicking
 * connect lets the user choose in the Connection Manager and then calls onConnected. The owner
 * reacts by calling select() with the chosen connection, because connect() does not show it
 * itself. Clear resets the row and calls onDisconnected.
 */
package t3.utils.export.connection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;

/**
 * A line that shows the MongoDB connection a dialog works on, with a link to connect to one (in
 * the Connection Manager) or to drop it. The callbacks hear about both.
 */
public class ConnectionSelector extends Composite {

    private final ConnectionCallbacks callbacks;
    private final String hint;
    /**
     * The row has three grid columns, in order icon, text and link; only the text column grows.
     */
    private final Label icon;
    private final Label text;
    private final Link link;
    private Connection connection;

    public ConnectionSelector(Composite parent, ConnectionCallbacks callbacks, String hint, Image image) {
        super(parent, SWT.NONE);
        this.callbacks = callbacks;
        this.hint = hint;
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        icon = new Label(this, SWT.NONE);
        icon.setImage(image);
        text = new Label(this, SWT.NONE);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        link = new Link(this, SWT.NONE);
        link.addListener(SWT.Selection, e -> {
            // A Link selection event carries the href of the clicked anchor: "connect" comes from
            // both "Connect..." and "Change...", and any other href (here "clear") resets the row.
            if ("connect".equals(e.text)) {
                connect();
            } else {
                reset();
                // Called after reset(), so a listener that asks getConnection() already gets null.
                callbacks.onDisconnected();
            }
        });
        // Starts in the empty state, with the hint and a "Connect..." link.
        reset();
    }

    /** Lets the user connect in the Connection Manager; the new connection is selected in the tree. */
    void connect() {
        // The chosen connection is only used to decide whether to notify; nothing is stored here,
        // and cancelling the choice (null) sends no callback.
        Connection chosen = AppWindow.getInstance().getMongoApp().selectConnection(true);
        if (chosen != null) {
            callbacks.onConnected();
        }
    }

    /**
     * Shows the connection (and optionally a database and collection of it) as chosen.
     */
    public void select(Connection connection, String database, String collection) {
        this.connection = connection;
        // A null connection shows the empty state instead of a label.
        if (connection == null) {
            reset();
            return;
        }
        StringBuilder label = new StringBuilder(connection.getConfig().getName());
        // The collection is shown only under a database, so a collection without a database is
        // ignored. For example, "prod", "shop", "orders" reads "prod > shop > orders".
        if (database != null) {
            label.append(" > ").append(database);
            if (collection != null) {
                label.append(" > ").append(collection);
            }
        }
        text.setText(label.toString());
        link.setText("<a href=\"connect\">Change...</a>  <a href=\"clear\">Clear</a>");
        // A relayout is needed because the text and the link change width.
        layout(true, true);
    }

    public Connection getConnection() {
        return connection;
    }

    /** Shows that no connection is chosen. */
    public void reset() {
        // Only changes the display and the stored connection; no callback is sent from here.
        connection = null;
        // A null hint shows an empty text.
        text.setText(hint == null ? "" : hint);
        link.setText("<a href=\"connect\">Connect...</a>");
        layout(true, true);
    }
}
