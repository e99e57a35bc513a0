/*
 * Implementers supply both strings; nothing here ties the label to the key, so items may share a
 * label.
 */
package app.utils.gui;

/**
 * An item offered for selection in a menu or list, known by its key.
 */
public interface SelectableItem {

    String getKey();

    String getLabel();
}
