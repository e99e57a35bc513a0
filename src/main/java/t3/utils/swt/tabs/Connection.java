/*
 * The tab area of a window as seen from its menus. Static lookups find the instance for one shell
 * or every open one among the tab folders. canCloseAll walks all their tabs, asking each content
 * in turn.
 */
package t3.utils.swt.tabs;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.ui.model.ConnectionModel;

/**
 * The tab area of a window as its menus see it: the window's workspace, whose active tab the
 * menus act on (see {@link TabFolder}).
 */
public class Connection extends ConnectionModel {

    public Connection(Composite parent, int style) {
        super(parent, style);
    }

    /** The tab area of the shell, or null. */
    public static Connection forShell(Shell shell) {
        TabFolder folder = TabFolder.forShell(shell);
        // Also null when the shell's folder exists but is some other TabFolder type.
        return folder instanceof Connection ? (Connection) folder : null;
    }

    /** The tab areas of all open windows. */
    public static List<Connection> getAllConnections() {
        return allFolders().stream().filter(Connection.class::isInstance).map(Connection.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * Asks every tab of every window whether it may close (unsaved work); false as soon as one
     * refuses.
     */
    public static boolean canCloseAll() {
        // Stops at the first refusal and selects that tab so the user sees which one blocked; tabs
        // after it are not asked. Tabs without DocumentTab content, or with disposed content,
        // count as closable.
        for (Connection connection : getAllConnections()) {
            for (ClosableTab tab : connection.getTabs()) {
                DocumentTab content = tab.getContent();
                if (content != null && !content.isDisposed() && !content.confirmClose()) {
                    connection.showTab(tab);
                    return false;
                }
            }
        }
        return true;
    }

    /** This workspace, where new tabs of the window's menus open. */
    public Connection getWorkspace() {
        return this;
    }

    /** The active container, whose selected tab the menus act on. */
    public TabContainer getTabManager() {
        return getActiveContainer();
    }

    /** Selects the tab showing the content. */
    public void showTab(DocumentTab content) {
        showTab(findTab(content));
    }
}
