/*
 * Creates an SWT label whose only behaviour is a fixed tooltip explaining how the proxy settings
 * are applied; it keeps a reference to its dialog but reads nothing from it.
 */
package app.utils.connman;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The info icon next to the custom proxy fields; its tooltip says which connections go through
 * the proxy.
 */
class ProxyInfoLabel extends Label {
    final ConnectionDialog dialog;

    ProxyInfoLabel(ConnectionDialog dialog, Composite parent, int style) {
        super(parent, style);
        this.dialog = dialog;
        setToolTipText("The proxy is used for the connections to the MongoDB servers of this connection."
                + " SOCKS proxies are used by the MongoDB driver directly; HTTP proxies are reached through"
                + " an HTTP CONNECT tunnel.");
    }

    /**
     * SWT normally rejects subclasses of its widgets at construction, so an empty override is what
     * allows this Label subclass to be created at all.
     */
    @Override
    protected void checkSubclass() {
        // a plain label with a fixed tooltip
    }
}
