/*
 * Chooses which viewer events start cell editing: a double click, a programmatic request,
 * traversal from another cell, or a key press of Enter, keypad Enter or F2.
 */
package app.utils.gui;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.swt.SWT;

/**
 * Opens a table cell's editor on a double click, on Enter or F2, or when code asks for it; a single click
 * only selects.
 */
public class EditorActivationStrategy extends ColumnViewerEditorActivationStrategy {

    public EditorActivationStrategy(ColumnViewer viewer) {
        super(viewer);
    }

    @Override
    protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
        // The parentheses limit the key-code test to KEY_PRESSED, while other event types pass on
        // their type alone; SWT reports keypad Enter as KEYPAD_CR, separately from CR.
        return event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
                || event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
                || event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
                || (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
                        && (event.keyCode == SWT.CR || event.keyCode == SWT.KEYPAD_CR || event.keyCode == SWT.F2));
    }
}
