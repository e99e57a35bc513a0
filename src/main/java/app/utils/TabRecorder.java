/*
 * Marks a newly opened tab with a tooltip naming its kind and database.collection, and logs the
 * same at debug level.
 */
package app.utils;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;
import org.pmw.tinylog.Logger;

/**
 * Labels an opened tab with the kind of tab and what it shows (database and collection).
 */
public final class TabRecorder {

    private TabRecorder() {
    }

    public static void record(CTabItem tabItem, RecordType type, StyledString database, StyledString collection) {
        // getString takes the plain text without styling: database db and collection users give
        // the tooltip Collection History: db.users.
        String where = database.getString() + "." + collection.getString();
        tabItem.setToolTipText(type.getLabel() + ": " + where);
        Logger.debug("{} tab opened on {}", type.getLabel(), where);
    }
}
