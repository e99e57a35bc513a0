package t3.eldanex.gui.bookmark;

/** TODO saved-queries */
public class DeleteBookmarkListener {
}
