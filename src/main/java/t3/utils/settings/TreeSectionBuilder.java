/*
 * Keeps dialog sizes and locations under keys formed from a caller key plus ".size" or
 * ".location". The session methods use a plain in-memory map that is lost at exit. The global
 * methods store an {x, y} int array in the settings section "dialogBounds" and save the file on
 * every write.
 */
package t3.utils.settings;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Point;

/**
 * Remembered dialog sizes and locations. "Global" bounds are kept in the settings file across
 * runs; the others only for the current run.
 */
public class TreeSectionBuilder {

    private static final String SECTION = "dialogBounds";

    private final AppSettings owner;
    /**
     * Not persisted; the two suffixes let one dialog key hold both its size and its location.
     */
    private final Map<String, Point> sessionBounds = new HashMap<>();

    TreeSectionBuilder(AppSettings owner) {
        this.owner = owner;
    }

    public Point getSize(String key, Point defaultSize) {
        return sessionBounds.getOrDefault(key + ".size", defaultSize);
    }

    public Point getLocation(String key, Point defaultLocation) {
        return sessionBounds.getOrDefault(key + ".location", defaultLocation);
    }

    public void saveSize(String key, Point size) {
        sessionBounds.put(key + ".size", size);
    }

    public void saveLocation(String key, Point location) {
        sessionBounds.put(key + ".location", location);
    }

    public Point getGlobalSize(String key, Point defaultSize) {
        return read(key + ".size", defaultSize);
    }

    public Point getGlobalLocation(String key, Point defaultLocation) {
        return read(key + ".location", defaultLocation);
    }

    public void saveGlobalSize(String key, Point size) {
        write(key + ".size", size);
    }

    public void saveGlobalLocation(String key, Point location) {
        write(key + ".location", location);
    }

    private Point read(String key, Point defaultValue) {
        int[] xy = owner.getStore(SECTION).get(key, (int[]) null);
        // Anything other than exactly two ints falls back, e.g. a stored [800, 600] gives
        // Point(800, 600) but [800] gives the default.
        return xy == null || xy.length != 2 ? defaultValue : new Point(xy[0], xy[1]);
    }

    private void write(String key, Point point) {
        owner.getStore(SECTION).put(key, new int[] {point.x, point.y});
        owner.save();
    }
}
