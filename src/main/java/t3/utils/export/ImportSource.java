/*
 * Base of the places an import reads text from, each saved as a map with a "type" key and rebuilt
 * by fromMap. Subclasses supply the reader and the map; fromMap picks the subclass from the stored
 * type.
 */
package t3.utils.export;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

/**
 * Where an import reads its text from: a file or text taken from the clipboard. Saved with the
 * import task as a map.
 */
public abstract class ImportSource implements ImportDialog {

    /**
     * Each subclass stores its TYPE under this key, e.g. FileSource writes "file".
     */
    static final String TYPE_KEY = "type";

    /** Opens the text of the source; the caller closes the reader. */
    public abstract Reader openReader() throws IOException;

    public abstract Map toMap();

    /**
     * Rebuilds a source written by {@link #toMap()}.
     */
    public static ImportSource fromMap(Map map) {
        if (map == null) {
            throw new IllegalArgumentException("No import source saved");
        }
        // The clipboard type is checked first.
        Object type = map.get(TYPE_KEY);
        if (ClipboardSource.TYPE.equals(type)) {
            return ClipboardSource.read(map);
        }
        // A map without a known type but with a "path" entry is still read as a file source.
        if (FileSource.TYPE.equals(type) || map.get("path") != null) {
            return FileSource.read(map);
        }
        throw new IllegalArgumentException("Unknown import source " + type);
    }
}
