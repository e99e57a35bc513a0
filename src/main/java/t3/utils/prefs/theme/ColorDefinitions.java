/*
 * Takes a snapshot of the document-value colours held in the JFace colour registry: every registry
 * key starting with "document." becomes an entry keyed by the rest of the key. The snapshot is
 * read-only and does not follow later registry changes; calling current() again gives fresh
 * values.
 */
package t3.utils.prefs.theme;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.RGB;

/**
 * The colours of document values by kind of value ("string", "number", "objectId", ...), as the
 * document views draw them.
 */
public final class ColorDefinitions {

    private static final String PREFIX = "document.";

    private final Map<String, RGB> definitions;

    private ColorDefinitions(Map<String, RGB> definitions) {
        // The wrapper makes the map read-only; only current() builds one, from a map that nothing
        // else holds.
        this.definitions = Collections.unmodifiableMap(definitions);
    }

    /** The colours currently registered for document values (see DocumentColours). */
    public static ColorDefinitions current() {
        Map<String, RGB> map = new LinkedHashMap<>();
        ColorRegistry registry = JFaceResources.getColorRegistry();
        for (String key : registry.getKeySet()) {
            if (key.startsWith(PREFIX)) {
                // "document.string" becomes "string"; the LinkedHashMap keeps the registry's
                // iteration order.
                map.put(key.substring(PREFIX.length()), registry.getRGB(key));
            }
        }
        return new ColorDefinitions(map);
    }

    /** Kind of value to colour. */
    public Map<String, RGB> getDefinitions() {
        return definitions;
    }
}
