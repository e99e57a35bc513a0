/*
 * Builds a "label: target" line for a tab's last action, writes it to the debug log and sets it as
 * the tab's tooltip.
 */
package app.utils;

import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;

/**
 * Records what a tab last worked on (a SQL query on database.collection...): the tab's tooltip
 * shows it, and the debug log keeps it.
 */
public final class ActivityLog {

    private ActivityLog() {
    }

    public static void record(ClosableTab tabItem, ActivityType type, StyledString database, StyledString collection) {
        // Example: database "shop" and collection "orders" give "shop.orders"; a null or empty
        // collection drops the dot and gives "shop".
        String target = (database == null ? "" : database.getString())
                + (collection == null || collection.length() == 0 ? "" : "." + collection.getString());
        Logger.debug("{}: {}", type.getLabel(), target);
        // The log line is written first, so it is still recorded when the tab is already gone.
        if (SwtUtils.isNullOrDisposed(tabItem)) {
            return;
        }
        tabItem.setToolTipText(type.getLabel() + ": " + target);
    }
}
