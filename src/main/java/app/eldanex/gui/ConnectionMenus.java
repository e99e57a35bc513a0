/*
 * Adds the Connection cascade to the menu bar with three push items, all wired through addItem.
 * The manager item reuses the File > Connect shortcut action. Refresh and reconnect are enabled or
 * disabled each time the menu opens, according to the connection the supplier returns at that
 * moment.
 */
package app.eldanex.gui;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.swt.tabs.Connection;

/**
 * Builds the Connection menu: the connection manager, and refreshing or reconnecting the open
 * connections.
 */
class ConnectionMenus {

    final AppWindow appWindow;
    private final Menu menuBar;
    /**
     * Asked anew on every opening, so the enabled state follows the current connection.
     */
    final Supplier<Connection> connectionSupplier;
    private final ShortcutTable shortcutTable;

    ConnectionMenus(AppWindow appWindow, Menu menuBar, Supplier<Connection> connectionSupplier, ShortcutTable shortcutTable) {
        this.appWindow = appWindow;
        this.menuBar = menuBar;
        this.connectionSupplier = connectionSupplier;
        this.shortcutTable = shortcutTable;
    }

    void buildConnectionMenu() {
        MenuItem cascade = new MenuItem(menuBar, SWT.CASCADE);
        // The ampersand marks the mnemonic letter, here n.
        cascade.setText("Co&nnection");
        Menu menu = new Menu(cascade);
        cascade.setMenu(menu);

        MenuItem manager = addItem(menu, "Connection &Manager...", () -> {
            // The connection holder may be null, and the click then does nothing.
            if (appWindow.getMongoApp() != null) {
                appWindow.getMongoApp().openConnectionManager(true);
            }
        });
        // Bound to the same shortcut action as File > Connect.
        ShortcutUtils.applyAccelerator(manager, ShortcutAction.MAIN_MENU_FILE_CONNECT);

        new MenuItem(menu, SWT.SEPARATOR);
        MenuItem refresh = addItem(menu, "&Refresh All", appWindow::reloadAll);
        MenuItem reconnect = addItem(menu, "Re&connect All", () -> {
            if (appWindow.getMongoApp() != null) {
                appWindow.getMongoApp().reconnectAll();
            }
        });

        // Refreshing and reconnecting only make sense once a connection is open.
        menu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                Connection connection = connectionSupplier.get();
                // A null connection counts as not connected.
                boolean connected = connection != null && connection.isConnected();
                refresh.setEnabled(connected);
                reconnect.setEnabled(connected);
            }
        });
    }

    private static MenuItem addItem(Menu menu, String text, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        // The action runs on every Selection event of the item.
        item.addListener(SWT.Selection, e -> action.run());
        return item;
    }
}
