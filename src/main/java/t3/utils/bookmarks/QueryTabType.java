/*
 * Lists the places where a query tab page is shown, each with a manager-tab title and a short tab
 * name. fromOrdinal maps an index back to a constant, and getQueryType picks the singular and
 * plural labels that messages and TabKind titles use.
 */
package t3.utils.bookmarks;

import app.utils.QueryTypeLabels;

/**
 * Query tab labels to display or trigger the actions for the query tab page.
 */
public enum QueryTabType {
	// Query History Dialog
	COLLECTION_TAB("Query history and query browser", "Collection"),
	INTELLI_SHELL("Script history and script browser", "IntelliShell"),
	SQL_TAB("Query history and query browser", "SQL"),
	AGGREGATION_EDITOR("Query history and query browser", "Aggregate"),

	// Bookmark Manager
	BOOKMARK_MANAGER("Bookmark Manager", "Query Manager"),

	// Export dialog tabs
	EXPORT_QUERY_TAB("Export query", "Export query"),
	EXPORT_AGGREGATION_TAB("Export aggregation", "Export aggregation"),

	// Organize resources
	MY_RESOURCES("My resources", "My queries"),

	// Save Query Dialog
	SAVE_QUERY("Save Query", "Save Query");

	private final String managerTabTitle;
	private final String tabName;

	QueryTabType(String managerTabTitle, String tabName) {
		this.managerTabTitle = managerTabTitle;
		this.tabName = tabName;
	}

	public String getManagerTabTitle() {
		return managerTabTitle;
	}

    public String getTabName() {
        return tabName;
    }

    /**
     * Indexes follow declaration order, so reordering the constants changes the mapping. An index
     * outside the range, such as -1 or values().length, returns null.
     */
    public static QueryTabType fromOrdinal(int index) {
        QueryTabType[] values = values();
        return index >= 0 && index < values.length ? values[index] : null;
    }

    /**
     * Only INTELLI_SHELL yields script labels; any other argument, including null, yields the
     * query labels.
     */
    public static QueryTypeLabels getQueryType(Object tabType) {
        return INTELLI_SHELL.equals(tabType) ? new QueryTypeLabels("script", "scripts")
                : new QueryTypeLabels("query", "queries");
    }

}
