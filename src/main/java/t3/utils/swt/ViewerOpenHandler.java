/*
 * Subclasses receive opened viewer elements: the constructor registers the handler as the viewer's
 * open listener, and each open event passes only the first element of a non-empty structured
 * selection to the subclass hook.
 */
package t3.utils.swt;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;

/**
 * Reacts when the user opens an element of a viewer (double click or Enter): registers itself
 * with the viewer and hands the first selected element to {@link #onOpen(Object)}.
 */
public abstract class ViewerOpenHandler implements IOpenListener {

    protected final ColumnViewer viewer;

    protected ViewerOpenHandler(ColumnViewer viewer) {
        this.viewer = viewer;
        viewer.addOpenListener(this);
    }

    @Override
    public void open(OpenEvent event) {
        // Other selection kinds and empty selections are dropped without a call.
        if (event.getSelection() instanceof IStructuredSelection selection && !selection.isEmpty()) {
            onOpen(selection.getFirstElement());
        }
    }

    protected abstract void onOpen(Object item);
}
