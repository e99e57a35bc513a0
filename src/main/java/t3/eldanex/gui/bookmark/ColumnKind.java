/*
 * Defines the query browser's columns with header templates; fromName maps a stored header text
 * back to its column.
 */
package t3.eldanex.gui.bookmark;

import app.utils.QueryTypeLabels;
import t3.utils.bookmarks.QueryTabType;

/**
 * The columns of a query browser. The header text of a column identifies it, so the sort column
 * can be remembered in the settings.
 */
public enum ColumnKind {
    /**
     * The %s is filled with the labels' display name, so this header differs between kinds of
     * browser.
     */
    NAME("%s name"),
    STATUS("Status"),
    LAST_MODIFIED("Last modified"),
    LAST_MODIFIED_BY("Last modified by");

    private final String description;

    ColumnKind(String description) {
        this.description = description;
    }

    /** The header text, with the browser's word for its entries ("Query name", "Script name"). */
    public String getDescription(QueryTypeLabels labels) {
        return String.format(description, labels.getDisplayName());
    }

    /** The column with this header text, or null. */
    public static ColumnKind fromName(String header) {
        for (ColumnKind kind : values()) {
            // Tries the labels of both BOOKMARK_MANAGER and INTELLI_SHELL, so a NAME header from
            // either browser is found; headers without %s match under any type.
            for (QueryTabType type : new QueryTabType[] {QueryTabType.BOOKMARK_MANAGER, QueryTabType.INTELLI_SHELL}) {
                if (kind.getDescription(QueryTabType.getQueryType(type)).equals(header)) {
                    return kind;
                }
            }
        }
        // An unknown or changed header text gives null.
        return null;
    }
}
