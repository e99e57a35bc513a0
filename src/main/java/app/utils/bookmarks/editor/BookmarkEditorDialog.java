package app.utils.bookmarks.editor;

/** TODO saved-queries */
public class BookmarkEditorDialog {
}
