/*
 * Adds no behaviour to TabItemRef; it only passes the tab item through.
 */
package t3.utils.swt.tabs;

/**
 * The holder of the tab item of an editor, as the collection import tab names it.
 */
public class ItemHolder extends TabItemRef {

    public ItemHolder(ClosableTab tabItem) {
        super(tabItem);
    }
}
