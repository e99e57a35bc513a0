/*
 * Selection handler that empties the group, lays it out again and only then tells the callbacks
 * that the query changed, so listeners see the cleared group.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The root group's Clear button: removes all conditions and groups and sets the operator back to
 * AND.
 */
class ClearListener extends SelectionAdapter {

    final QueryGroup group;
    final QueryBuilderCallbacks callbacks;

    ClearListener(QueryGroup group, QueryBuilderCallbacks callbacks) {
        this.group = group;
        this.callbacks = callbacks;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        group.clear();
        group.refresh();
        callbacks.notifyChanged();
    }
}
