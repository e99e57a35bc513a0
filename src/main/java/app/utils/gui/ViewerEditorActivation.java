/*
 * Limits when a JFace ColumnViewer opens a cell editor by overriding the activation test. Only
 * mouse double-click and programmatic activation pass. Single clicks, traversal and key presses
 * never open an editor.
 */
package app.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;

/**
 * Starts cell editing on double-click and from code only, so the keyboard (Enter, arrows) stays
 * with the table's own shortcuts.
 */
public class ViewerEditorActivation extends ColumnViewerEditorActivationStrategy {

    public ViewerEditorActivation(ColumnViewer viewer) {
        super(viewer);
    }

    @Override
    protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
        return event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
                || event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
    }
}
