/*
 * Chooses an icon path in two passes over the candidates, sized variants first and plain paths
 * second. A caller-supplied predicate decides which paths exist.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.function.Predicate;

/**
 * Picks the art of a toolbar icon for the wanted size: "Name_24.png" next to "Name.png" when it
 * exists, otherwise the plain art, trying the candidate paths in order.
 */
final class IconResolver {

    private IconResolver() {
    }

    /**
     * @return the first existing sized path, else the first existing plain path, else the first
     *         candidate (the registry then draws a placeholder); null when there is no candidate.
     */
    static String resolve(List<String> paths, int size, Predicate<String> exists) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        // A size of 0 (labels only) skips the sized pass. With size 24 and candidates a/Save.png
        // and b/Save.png, a/Save_24.png wins over b/Save_24.png, and both win over either plain
        // file.
        if (size > 0) {
            for (String path : paths) {
                String sized = sizedPath(path, size);
                if (exists.test(sized)) {
                    return sized;
                }
            }
        }
        for (String path : paths) {
            if (exists.test(path)) {
                return path;
            }
        }
        // Returned even when it does not exist.
        return paths.get(0);
    }

    static String sizedPath(String path, int size) {
        int dot = path.lastIndexOf('.');
        // A dot in a folder name is not an extension. So icons.d/Save becomes icons.d/Save_24,
        // while icons/Save.png becomes icons/Save_24.png.
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return path + "_" + size;
        }
        return path.substring(0, dot) + "_" + size + path.substring(dot);
    }
}
