package t3.utils.queries.saved.bookmarks.dialogs;

/** TODO saved-queries */
public class BookmarkEditDialog {
}
