/*
 * Names the places and ways a query can be opened, each as a location label paired with a method
 * label, read through the two getters.
 */
package t3.utils.bookmarks;

public enum QueryOpenSource {
    /**
     * The only constant whose method label is empty.
     */
    LOAD_QUERY_BUTTON("Load query button", ""),
    QUERY_HISTORY_LOAD_BUTTON("Query history and query browser", "Load button"),
    QUERY_HISTORY_DOUBLE_CLICK("Query history and query browser", "Double click"),
    MY_QUERIES_CONTEXT_MENU("My queries sidebar", "Context menu"),
    MY_QUERIES_DOUBLE_CLICK("My queries sidebar", "Double click"),
    QUERY_MANAGER_CONTEXT_MENU("Query manager", "Context menu"),
    QUERY_MANAGER_DOUBLE_CLICK("Query manager", "Double click"),
    QUERY_MANAGER_TOOLBAR("Query manager", "Toolbar button"),
    KEYBOARD_SHORTCUT("Keyboard short", "keyboard shortcut");

    /**
     * Label for where the open was started, shared by several constants.
     */
    private final String location;
    private final String method;

    QueryOpenSource(String location, String method) {
        this.location = location;
        this.method = method;
    }

    public String getLocation() {
        return location;
    }

    public String getMethod() {
        return method;
    }

}
