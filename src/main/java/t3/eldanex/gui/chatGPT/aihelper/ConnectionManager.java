/*
 * Applies backspace, delete and typing to an SWT Text through its selection. A non-empty selection
 * is replaced; otherwise a one-character selection is made beside the caret and replaced with an
 * empty string.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

/**
 * Edits a text field at its caret as the keyboard would, for keys typed elsewhere and redirected to the field.
 */
final class ConnectionManager {
    private ConnectionManager() {
    }

    /** Deletes the selection, or the character before the caret. */
    static void deleteBackward(Text text) {
        Point sel = text.getSelection();
        if (sel.x != sel.y) {
            text.insert("");
        } else if (sel.x > 0) {
            // With the caret at 5, selects 4 to 5 and inserts nothing, removing one character. At
            // offset 0 nothing happens.
            text.setSelection(sel.x - 1, sel.x);
            text.insert("");
        }
    }

    /** Deletes the selection, or the character after the caret. */
    static void deleteForward(Text text) {
        Point sel = text.getSelection();
        if (sel.x != sel.y) {
            text.insert("");
        } else if (sel.x < text.getCharCount()) {
            text.setSelection(sel.x, sel.x + 1);
            text.insert("");
        }
    }

    /** Replaces the selection with the string, leaving the caret after it. */
    static void insertText(Text text, String string) {
        text.insert(string);
    }
}
