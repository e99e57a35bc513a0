/*
 * Declares what an import page must supply for its per-source check actions: a key filter and the
 * handling of a picked item.
 */
package t3.utils.export.importer;

import app.utils.gui.SelectableItem;

/**
 * Owner of the per-source check actions of an import page: the filter saying which sources (by
 * key) the actions apply to, and what happens when one is selected.
 */
abstract class ConnectionOwner {

    /** Says which keys the actions of the page apply to. */
    interface KeyFilter {
        boolean accepts(String key);
    }

    KeyFilter keyFilter;

    /** The user picked the item. */
    abstract void selectItem(SelectableItem item);
}
