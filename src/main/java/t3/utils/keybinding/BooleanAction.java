package t3.utils.keybinding;

/**
 * Represents an action that produces a boolean result.
 */
@FunctionalInterface
public interface BooleanAction {
    /**
     * True means the key was handled. ShortcutTable.trigger returns this value, and KeyListeners
     * then cancels the event.
     */
    boolean run();
}
