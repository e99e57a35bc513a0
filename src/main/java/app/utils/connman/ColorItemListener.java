/*
 * Passes a click on the color tool item to the supplied action, which opens the color menu; the
 * listener itself holds no other logic.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The color tool item next to the connection name: opens the color menu below it.
 */
class ColorItemListener extends SelectionAdapter {
    final ConnectionDialog dialog;
    final Runnable popupMenuAction;

    ColorItemListener(ConnectionDialog dialog, Runnable popupMenuAction) {
        this.dialog = dialog;
        this.popupMenuAction = popupMenuAction;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        popupMenuAction.run();
    }
}
