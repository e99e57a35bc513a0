package t3.utils.bookmarks;

import app.eldanex.gui.queries.QueryEntry;

/**
 * Outcome of saving or editing a bookmarked query.
 */
public enum BookmarkSaveStatus {

	BOOKMARK_SAVED_AND_CHANGED, // Query has been saved with changes
	BOOKMARK_SAVED_NO_CHANGES, // Query has been saved without changes
	BOOKMARK_NOT_SAVED, // Query has not been saved
	BOOKMARK_LOCKED, // Query locked and cannot be saved or edited
	BOOKMARK_SELECTION_FAILURE, // No query selected
	BOOKMARK_DELETED; // Query deleted

	/**
	 * @return true if the bookmark has been saved successfully
	 */
	public boolean isSaved() {
		// Only the two saved states count; locked, deleted and failure outcomes all report false.
		return ((this == BOOKMARK_SAVED_AND_CHANGED) || (this == BOOKMARK_SAVED_NO_CHANGES));
	}

	/**
	 * Null previous means nothing was selected, and null edited means the bookmark was deleted.
	 * Otherwise equals decides changed or unchanged.
	 */
	public static BookmarkSaveStatus isEdited(QueryEntry previous, QueryEntry edited) {
		if(previous == null) {
			return BookmarkSaveStatus.BOOKMARK_SELECTION_FAILURE;
		}

		if(edited == null) {
			return BookmarkSaveStatus.BOOKMARK_DELETED;
		}

		return previous.equals(edited) ? BookmarkSaveStatus.BOOKMARK_SAVED_NO_CHANGES
				: BookmarkSaveStatus.BOOKMARK_SAVED_AND_CHANGED;
	}
}
