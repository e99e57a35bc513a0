/*
 * Decides which JFace viewer events open a cell editor: a double click, a programmatic request,
 * traversal between cells, or an Enter or F2 key press.
 */
package app.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.swt.SWT;

/**
 * Starts cell editing on double-click, on Enter or F2, and from code; a single click only
 * selects.
 */
public class EditActivationStrategy extends ColumnViewerEditorActivationStrategy {

    public EditActivationStrategy(ColumnViewer viewer) {
        super(viewer);
    }

    @Override
    protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
        // && binds tighter than ||, so the key check applies only to KEY_PRESSED; keypad Enter has
        // its own key code and does not start editing here.
        return event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
                || event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
                || event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
                || event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
                        && (event.keyCode == SWT.CR || event.keyCode == SWT.F2);
    }
}
