/*
 * Mouse listener on the JSON view's text widget. On a right press it keeps an existing selection
 * when the press falls inside it, and otherwise moves the caret to the press point through
 * view.moveCaret before the menu opens.
 */
package app.utils.docsview;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;

/**
 * A right click in the JSON view first moves the caret to the clicked spot (unless it falls inside
 * the selection), so the context menu acts on the document under the mouse.
 */
class InputAction extends MouseAdapter {
    final JsonDocumentsView view;
    final ResultsUpdateListener host;

    InputAction(final JsonDocumentsView view, final ResultsUpdateListener host) {
        this.view = view;
        this.host = host;
    }

    @Override
    public void mouseDown(final MouseEvent e) {
        // Button 3 is the right button; other buttons are left to the widget's own handling.
        if (e.button != 3) {
            return;
        }
        final var text = view.editor.getViewer().getTextWidget();
        final Point selection = text.getSelection();
        // An empty selection has x equal to y, so in that case the caret always moves.
        if (selection.x != selection.y) {
            final int offset = text.getOffsetAtPoint(new Point(e.x, e.y));
            // The end offset is exclusive: with a selection from 10 to 20, a press at 15 keeps it,
            // while a press at 20 moves the caret.
            if (offset >= selection.x && offset < selection.y) {
                return;
            }
        }
        view.moveCaret(e.x, e.y, false);
    }
}
