/*
 * Removes the selected operation from the operations pane's model, but only once it has finished.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Remove one finished operation": removes the selected operation from the list once it has
 * ended.
 */
class RemoveOneListener extends SelectionAdapter {

    final OperationsPane owner;

    RemoveOneListener(OperationsPane owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A missing or unfinished selection is ignored.
        owner.getSelectedOperation()
                .filter(operation -> operation.isFinished())
                .ifPresent(operation -> owner.getModel().remove(operation));
    }
}
