/*
 * Selection listener for a Server tab button. Each click reads the list viewer's selection at that
 * moment and passes it to the stored action, so the action always gets the current selection.
 */
package app.utils.connman;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A button bound to a list viewer of the Server tab (Edit, Remove, Add): hands the viewer's
 * current selection to the button's action.
 */
class ContextEntry extends SelectionAdapter {
    final ConnectionDialog dialog;
    final ListViewer viewer;
    final Consumer<IStructuredSelection> action;

    @SuppressWarnings("unchecked")
    ContextEntry(ConnectionDialog dialog, ListViewer viewer, Consumer action) {
        this.dialog = dialog;
        this.viewer = viewer;
        this.action = action;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // An empty selection is passed on as well, so the action has to handle it.
        action.accept(viewer.getStructuredSelection());
    }
}
