package t3.utils.bookmarks.ui.query.tabs;

/** TODO */
public class QueryTab {
}
