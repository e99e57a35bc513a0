package t3.utils.bookmarks;

/** TODO saved-queries */
public class ReadOnlyToggleListener {
}
