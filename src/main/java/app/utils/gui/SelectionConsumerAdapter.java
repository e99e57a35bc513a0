/*
 * Adapts a raw Consumer to an SWT SelectionAdapter. Each widgetSelected event is handed unchanged
 * to the consumer, and default-selection events keep the adapter's empty behaviour.
 */
package app.utils.gui;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionConsumerAdapter extends SelectionAdapter {
    final Consumer handler;
    final SelectionHelper owner;

    SelectionConsumerAdapter(final SelectionHelper owner, final Consumer handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        handler.accept(e);
    }
}
