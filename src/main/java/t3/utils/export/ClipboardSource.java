/*
 * Keeps pasted text as an import source. fromClipboard captures it once, and openReader replays it
 * as often as asked. toMap saves it as a map of the type key and the text, and read restores it
 * from such a map, so a saved import reopens with the same content.
 */
package t3.utils.export;

import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;

/**
 * An import source holding the text that was on the clipboard when it was pasted.
 */
public class ClipboardSource extends ImportSource {

    static final String TYPE = "clipboard";

    private final String text;

    private ClipboardSource(String text) {
        // Null becomes empty text, so openReader, toMap and toString never meet null, and a
        // clipboard without text gives an empty source.
        this.text = text == null ? "" : text;
    }

    /**
     * Takes the text now on the clipboard; empty when the clipboard holds no text.
     */
    public static ClipboardSource fromClipboard(Display display) {
        // The clipboard handle lives only for this read; finally disposes it even if getContents
        // throws.
        Clipboard clipboard = new Clipboard(display);
        try {
            return new ClipboardSource((String) clipboard.getContents(TextTransfer.getInstance()));
        } finally {
            clipboard.dispose();
        }
    }

    /**
     * The inverse of toMap; a map without "text" gives an empty source.
     */
    static ClipboardSource read(Map map) {
        return new ClipboardSource((String) map.get("text"));
    }

    public String getText() {
        return text;
    }

    @Override
    public Reader openReader() {
        // Returns a new reader on each call, so the text can be read more than once.
        return new StringReader(text);
    }

    @Override
    public Map toMap() {
        Map map = new HashMap();
        map.put(TYPE_KEY, TYPE);
        map.put("text", text);
        return map;
    }

    @Override
    public String toString() {
        return "Clipboard (" + text.length() + " characters)";
    }
}
