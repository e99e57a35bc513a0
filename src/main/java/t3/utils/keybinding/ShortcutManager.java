/*
 * Holds one application-wide ShortcutTable in an enum singleton, created once when the enum
 * initialises.
 */
package t3.utils.keybinding;

public enum ShortcutManager {
    INSTANCE(new ShortcutTable());

    private final ShortcutTable shortcutTable;

    ShortcutManager(ShortcutTable shortcutTable) {
        this.shortcutTable = shortcutTable;
    }

    public ShortcutTable getShortcutTable() {
        return shortcutTable;
    }
}
