/*
 * Each tab kind formats its title from the tab type's plural label; for example, BOOKMARK with
 * SQL_TAB gives "queries browser".
 */
package t3.utils.bookmarks;

public enum TabKind {
	HISTORY("%s history"), BOOKMARK("%s browser");

	private final String tabTitle;

	TabKind(String tabTitle) {
		this.tabTitle = tabTitle;
	}

	public String getTabTitle(QueryTabType tabType) {
		return String.format(tabTitle, QueryTabType.getQueryType(tabType).getPlural());
	}
}
