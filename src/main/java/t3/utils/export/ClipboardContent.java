/*
 * Holds clipboard text captured once, so later reads see the same value even after the clipboard
 * changes. An instance comes from reading the live clipboard or from given text.
 */
package t3.utils.export;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;

/**
 * What the system clipboard held when it was read.
 */
public final class ClipboardContent {

    private final String text;

    private ClipboardContent(String text) {
        this.text = text;
    }

    /** Reads the clipboard; must run on the display's thread. */
    public static ClipboardContent read(Display display) {
        // A Clipboard is opened for this one read and disposed in finally, so its native resources
        // are released even when getContents throws.
        Clipboard clipboard = new Clipboard(display);
        try {
            // TextTransfer yields a String, or null when no text is on the clipboard.
            return new ClipboardContent((String) clipboard.getContents(TextTransfer.getInstance()));
        } finally {
            clipboard.dispose();
        }
    }

    /** Content with the given text (for example from a file or a test). */
    public static ClipboardContent ofText(String text) {
        return new ClipboardContent(text);
    }

    /** The text on the clipboard, or null when it holds no text. */
    public String getText() {
        return text;
    }
}
