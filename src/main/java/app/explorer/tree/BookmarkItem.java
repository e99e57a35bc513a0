package app.explorer.tree;

/** TODO */
public class BookmarkItem {
}
