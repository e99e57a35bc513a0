/*
 * Immutable holder for the three items of the Add group, so the menu code can reach each of them
 * later. Any of the three may be null, so callers must check before using an item.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.MenuItem;

/**
 * The Database menu's "Add" group: collection, view and GridFS bucket. An item is null when its
 * feature is unavailable.
 */
final class AddItems {

    private final MenuItem addCollectionItem;
    private final MenuItem addViewItem;
    private final MenuItem addBucketItem;

    AddItems(MenuItem addCollectionItem, MenuItem addViewItem, MenuItem addBucketItem) {
        this.addCollectionItem = addCollectionItem;
        this.addViewItem = addViewItem;
        this.addBucketItem = addBucketItem;
    }

    MenuItem getAddCollectionItem() {
        return addCollectionItem;
    }

    MenuItem getAddViewItem() {
        return addViewItem;
    }

    MenuItem getAddBucketItem() {
        return addBucketItem;
    }
}
