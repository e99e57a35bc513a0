package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A listener which applies the supplied {@link Runnable} for a {@link SelectionEvent}
 */
class RunnableSelectionListener extends SelectionAdapter{

    /**
     * May be null; a selection then does nothing.
     */
    final Runnable onSelectionAction;
    final NoLicensePage page;

    RunnableSelectionListener(NoLicensePage page, Runnable onSelectionAction) {
        this.page = page;
        this.onSelectionAction = onSelectionAction;
    }

    /**
     * Runs the supplied action, if there is one.
     *
     * @param event an event containing information about the selection
     */
    @Override
    public void widgetSelected(SelectionEvent event) {
        // A null action is allowed, so the check keeps a selection from throwing.
        if (onSelectionAction != null){
            onSelectionAction.run();
        }
    }
}
