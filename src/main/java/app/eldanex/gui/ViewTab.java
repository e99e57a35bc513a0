/*
 * Collection viewer for a view whose only change from CollectionViewer is that isReadOnly always
 * reports true; loading and querying come from the superclass. The constructor is private, so
 * instances are made through create.
 */
package app.eldanex.gui;

import app.utils.connman.Connection;
import t3.eldanex.gui.CollectionViewer;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.TabContainer;

/**
 * The collection viewer opened on a MongoDB view: the documents the view's pipeline yields, queried
 * like a collection but read-only, since a view cannot be written to.
 */
public class ViewTab extends CollectionViewer {

    /**
     * All arguments go unchanged to CollectionViewer, including the view name and its source.
     */
    private ViewTab(TabContainer parent, AppWindow appWindow, Connection connection, ClosableTab item,
            String database, String view, String source) {
        super(parent, appWindow, connection, item, database, view, source);
    }

    /** Builds the tab into the item, which the caller adds to the folder. */
    public static ViewTab create(TabContainer parent, AppWindow appWindow, Connection connection, ClosableTab item,
            String database, String view, String source) {
        return new ViewTab(parent, appWindow, connection, item, database, view, source);
    }

    /** Documents of a view can't be inserted, edited or removed. */
    @Override
    public boolean isReadOnly() {
        return true;
    }
}
