package t3.utils.bookmarks;

/** TODO saved-queries */
public interface HistorySubTab {
}
