/*
 * Forwards each selection event from the widget it is attached to into the copy target's copy
 * call.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CopyDocumentListener extends SelectionAdapter {

    final CopyTarget copyTarget;

    CopyDocumentListener(CopyTarget copyTarget) {
        this.copyTarget = copyTarget;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        copyTarget.copy();
    }
}
