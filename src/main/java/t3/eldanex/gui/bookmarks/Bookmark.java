package t3.eldanex.gui.bookmarks;

/** TODO */
public class Bookmark {
}
