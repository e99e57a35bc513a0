/*
 * Selection handler for a row's remove control. It first disposes the row editor widget, then asks
 * the row's container to drop it from its items.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveItemListener extends SelectionAdapter {

    final RowEditor item;

    RemoveItemListener(RowEditor item) {
        this.item = item;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        RowEditor tmp = item;
        tmp.dispose();
        tmp.container.removeItem(tmp);
    }
}
