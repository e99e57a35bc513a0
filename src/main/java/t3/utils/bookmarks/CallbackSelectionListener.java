/*
 * Adapts an SWT selection event to a Consumer: on each widget selection it calls the stored
 * callback with null, so the callback must accept a null argument.
 */
package t3.utils.bookmarks;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CallbackSelectionListener extends SelectionAdapter {

    final QueryTabToolbar toolbar;
    final Consumer callback;

    CallbackSelectionListener(QueryTabToolbar toolbar, Consumer callback) {
        this.toolbar = toolbar;
        this.callback = callback;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        callback.accept(null);
    }
}
