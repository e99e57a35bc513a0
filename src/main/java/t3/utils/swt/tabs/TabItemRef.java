/*
 * Keeps a changeable reference to the ClosableTab showing an editor, and all three getters return
 * the same field. setTabItem stores the item and hooks its selection-change callback, so the
 * reference follows when that item is replaced.
 */
package t3.utils.swt.tabs;

/**
 * Holds the tab item that shows an editor; the item is replaced when the tab moves to another
 * folder, so editors ask the holder instead of keeping the item.
 */
public class TabItemRef {

    private ClosableTab tabItem;

    public TabItemRef(ClosableTab tabItem) {
        setTabItem(tabItem);
    }

    public ClosableTab getTabItem() {
        return tabItem;
    }

    public ClosableTab getItem() {
        return tabItem;
    }

    public ClosableTab getTab() {
        return tabItem;
    }

    public final void setTabItem(ClosableTab tabItem) {
        this.tabItem = tabItem;
        if (tabItem != null) {
            tabItem.onSelectionChanged((oldItem, newItem) -> {
                // Only a change away from the item held now moves the reference. Callbacks left on
                // earlier items therefore do nothing, and a null new item keeps the current one.
                if (oldItem == this.tabItem && newItem != null) {
                    this.tabItem = newItem;
                }
            });
        }
    }
}
