/*
 * TargetSelectionDialog stores the mode and returns it from getMode; the shown code does not
 * branch on it.
 */
package t3.utils.export.dialogs.target;

/**
 * Whether the target selection dialog picks the source or the target of an import.
 */
public enum DialogMode {
    SOURCE,
    TARGET
}
