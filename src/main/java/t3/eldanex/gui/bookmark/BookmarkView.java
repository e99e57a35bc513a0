package t3.eldanex.gui.bookmark;

/**
 * Marks hosts that show a query preview as their main content (the preview's placeholder is then
 * centred in the whole area).
 */
public interface BookmarkView {
}
