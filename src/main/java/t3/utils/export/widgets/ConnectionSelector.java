/*
 * Displays the chosen SQL connection's name beside links and passes link clicks to a
 * ConnectionPickerListener, which decides what picking or clearing means. select and
 * clearSelection only change what is shown; they never call the listener.
 */
package t3.utils.export.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import t3.veltavio.config.SqlConnection;

/**
 * Shows the SQL connection an import reads from, with links to connect to one or to clear it.
 */
public class ConnectionSelector extends Composite {

    private final ConnectionPickerListener listener;
    private final Label label;
    private final Link link;

    public ConnectionSelector(Composite parent, ConnectionPickerListener listener) {
        super(parent, SWT.NONE);
        this.listener = listener;
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        label = new Label(this, SWT.NONE);
        link = new Link(this, SWT.NONE);
        // The href tells the links apart: "clear" calls onClear, and every other link (Connect...,
        // Change...) calls onPick.
        link.addListener(SWT.Selection, e -> {
            if ("clear".equals(e.text)) {
                listener.onClear();
            } else {
                listener.onPick();
            }
        });
        // Starts in the no-connection state until select is called.
        clearSelection();
    }

    /** Shows the connection as chosen. */
    public void select(SqlConnection connection) {
        // A null connection is shown the same way as clearing.
        if (connection == null) {
            clearSelection();
            return;
        }
        label.setText(connection.getName());
        link.setText("<a href=\"pick\">Change...</a>  <a href=\"clear\">Clear</a>");
        // Lays out again because the label and link texts change width.
        layout(true, true);
    }

    /** Shows that no connection is chosen. */
    public void clearSelection() {
        label.setText("No SQL connection");
        link.setText("<a href=\"pick\">Connect...</a>");
        layout(true, true);
    }
}
