package t3.eldanex.gui.index;

/**
 * Events an index editor model sends to its listeners.
 */
public enum ContextItem {
    /** The index definition changed; views refresh unless they are being edited. */
    INDEX_INFO_CHANGED,
    /** The index definition changed and every view must refresh, even one being edited. */
    INDEX_INFO_CHANGED_FORCEFUL
}
