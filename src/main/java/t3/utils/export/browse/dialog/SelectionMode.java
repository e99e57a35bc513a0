/*
 * Tells the collection picker which end of an import it fills.
 */
package t3.utils.export.browse.dialog;

/**
 * Whether a collection is picked as the source or the target of an import.
 */
public enum SelectionMode {
    SOURCE,
    TARGET
}
