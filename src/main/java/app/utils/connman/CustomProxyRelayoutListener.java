/*
 * Lays out the proxy section again after the radio's other listener has changed which controls are
 * visible.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Second listener of the "Custom proxy" radio of the Proxy tab: once the proxy fields and notes have
 * been shown or hidden, lays out the section again so the wrapped note takes the free width.
 */
class CustomProxyRelayoutListener extends SelectionAdapter {
    final ConnectionDialog dialog;

    CustomProxyRelayoutListener(ConnectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Events from anything other than a live button are ignored, so a disposed parent is never
        // laid out.
        if (!(e.widget instanceof Button button) || button.isDisposed()) {
            return;
        }
        Composite section = button.getParent();
        // Here changed=true drops cached sizes and all=true lays out every descendant, so the
        // wrapped note is measured again at its new width.
        section.layout(true, true);
    }
}
