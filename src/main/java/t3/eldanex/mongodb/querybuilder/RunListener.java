/*
 * Runs the builder's query when the Run button is clicked, unless the group reports invalid
 * values.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The root group's Run button: the builder's query is handed to the collection tab and run.
 */
class RunListener extends SelectionAdapter {

    final QueryGroup group;
    final QueryBuilderCallbacks callbacks;

    RunListener(QueryGroup group, QueryBuilderCallbacks callbacks) {
        this.group = group;
        this.callbacks = callbacks;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Invalid values disable the button, but a click can still arrive before the update.
        if (group.isInvalid()) {
            return;
        }
        // All the work is left to the callbacks; the click only decides whether refresh is called.
        callbacks.refresh();
    }
}
