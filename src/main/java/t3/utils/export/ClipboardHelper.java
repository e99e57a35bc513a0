/*
 * Offers a single shared instance whose getText reads the system clipboard's text through
 * Clipboard2.
 */
package t3.utils.export;

import app.utils.Clipboard2;

/**
 * Reads the system clipboard's text for paste buttons.
 */
public final class ClipboardHelper {

    private static final ClipboardHelper INSTANCE = new ClipboardHelper();

    /**
     * Private, so getInstance is the only way to reach it.
     */
    private ClipboardHelper() {
    }

    public static ClipboardHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The clipboard's text, or null when it holds none. Call on the UI thread.
     */
    public String getText() {
        return Clipboard2.readText();
    }
}
