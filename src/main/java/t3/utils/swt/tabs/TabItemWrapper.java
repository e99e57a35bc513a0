/*
 * Adds no state or behaviour, so every call goes to TabItemRef unchanged.
 */
package t3.utils.swt.tabs;

/**
 * The holder of the tab item of an editor, as the SQL import tab names it.
 */
public class TabItemWrapper extends TabItemRef {

    public TabItemWrapper(ClosableTab tabItem) {
        super(tabItem);
    }
}
