/*
 * Adds to the tab workspace a lookup of the window's current database connection. A static
 * supplier, set through setSelectionSource, reports the server tree's selection. getDbConnection
 * prefers that selection and otherwise asks the selected tab's content, and isConnected and
 * getUuid both build on that one lookup.
 */
package t3.utils.ui.model;

import java.util.UUID;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.TabWorkspace;

/**
 * The tab area of a window as its menus see it: which database connection the window's commands
 * act on. That is the connection selected in the server tree, else the one of the active tab.
 */
public class ConnectionModel extends TabWorkspace {

    /**
     * Static and volatile, so one source serves every instance and a source set from any thread is
     * seen by the next read. The default returns null, which sends the lookup to the tab.
     */
    private static volatile Supplier<app.utils.connman.Connection> treeSelection = () -> null;

    public ConnectionModel(Composite parent, int style) {
        super(parent, style);
    }

    /** Tells the menus where to find the connection selected in the server tree. */
    public static void setSelectionSource(Supplier<app.utils.connman.Connection> source) {
        // A null source becomes one that returns null, so getDbConnection can always call get
        // without a check.
        treeSelection = source == null ? () -> null : source;
    }

    /** The database connection the window's commands act on, or null. */
    public app.utils.connman.Connection getDbConnection() {
        app.utils.connman.Connection selected = treeSelection.get();
        if (selected != null) {
            return selected;
        }
        ClosableTab tab = getSelectedTab();
        DocumentTab content = tab == null || tab.isDisposed() ? null : tab.getContent();
        return content == null ? null : content.getConnection();
    }

    /** True when that connection is open. */
    public boolean isConnected() {
        app.utils.connman.Connection connection = getDbConnection();
        return connection != null && connection.isConnected();
    }

    /** The id of that connection, or null. */
    public UUID getUuid() {
        app.utils.connman.Connection connection = getDbConnection();
        return connection == null ? null : connection.getId();
    }
}
