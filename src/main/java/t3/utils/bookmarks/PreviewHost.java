/*
 * Callbacks through which toolbar state is refreshed and a history entry is shown in a preview.
 */
package t3.utils.bookmarks;

import t3.eldanex.gui.history.HistoryEntry;

public interface PreviewHost {

    void refreshState();

    void showPreview(HistoryEntry item);

    void showPreviewFlagged(HistoryEntry item, boolean isQueryManager);

}
