/*
 * What a query tab needs to load a saved or history query: its id, its name and its text.
 */
package t3.eldanex.gui.store;

import java.util.UUID;

/**
 * A query that can be loaded into a query tab: a saved query or an entry of the query history.
 * Its text is what the tab's editor shows ({@link Object#toString()}).
 */
public interface BookmarkItem {

    UUID getId();

    String getName();

    /** The query or script text. */
    String getQueryText();
}
