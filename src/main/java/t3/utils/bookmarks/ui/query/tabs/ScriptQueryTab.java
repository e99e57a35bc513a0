package t3.utils.bookmarks.ui.query.tabs;

/** TODO saved-queries */
public class ScriptQueryTab {
}
