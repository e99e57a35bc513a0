/*
 * Creates the Admin cascade on the menu bar with up to three feature-gated push items. Each time
 * the menu opens, every item is enabled or disabled according to whether there is a connection.
 * Selecting an item first asks AppRuntime to confirm the feature, then runs the action bound to
 * it.
 */
package app.eldanex.gui;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.swt.tabs.Connection;

/**
 * Builds the Admin menu: users, roles and the query profiler of the connected server. Entries whose
 * feature is not licensed are left out; the rest need a connection.
 */
class AdminMenus {

    final AppWindow appWindow;
    private final Menu menuBar;
    /**
     * Stored here but never read by this class; the enabled state comes from the connected
     * supplier instead.
     */
    final Supplier<Connection> connectionSupplier;
    private final BooleanSupplier connected;

    AdminMenus(AppWindow appWindow, Menu menuBar, Supplier<Connection> connectionSupplier, BooleanSupplier connected) {
        this.appWindow = appWindow;
        this.menuBar = menuBar;
        this.connectionSupplier = connectionSupplier;
        this.connected = connected;
    }

    /**
     * The cascade is always added to the menu bar, even when all three items are left out because
     * none of their features can be used.
     */
    void buildAdminMenu() {
        MenuItem cascade = new MenuItem(menuBar, SWT.CASCADE);
        cascade.setText("&Admin");
        Menu menu = new Menu(cascade);
        cascade.setMenu(menu);

        MenuItem users = addFeatureItem(menu, "Manage &Users", Feature.USERS_TAB, appWindow::getEditorPanel);
        MenuItem roles = addFeatureItem(menu, "Manage &Roles", Feature.ROLES_TAB, appWindow::getResultPanel);
        MenuItem profiler = addFeatureItem(menu, "Query &Profiler", Feature.QUERY_PROFILER, appWindow::openQueryProfiler);

        // Connection state is read each time the menu is shown, not when the menu is built, so
        // connecting or disconnecting later is picked up at the next opening.
        menu.addMenuListener(new MenuAdapter() {
            @Override
            public void menuShown(MenuEvent e) {
                boolean on = connected.getAsBoolean();
                for (MenuItem item : new MenuItem[] {users, roles, profiler}) {
                    // An item is null when its feature was refused, and a disposed item is skipped
                    // so that toggling it cannot throw.
                    if (item != null && !item.isDisposed()) {
                        item.setEnabled(on);
                    }
                }
            }
        });
    }

    /** Null when the feature is not licensed, so MainMenu.removeEmptyCascades can drop an empty menu. */
    private static MenuItem addFeatureItem(Menu menu, String text, Feature feature, Runnable action) {
        // Licensing is checked once, while the menu is built; a feature refused here gets no item
        // for the rest of the window's life.
        if (!AppRuntime.canUseFeature(feature)) {
            return null;
        }
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> {
            // The feature is checked again at click time through promptForFeature, and the action
            // runs only if that call returns true.
            if (AppRuntime.promptForFeature(AppWindow.getShell(), feature)) {
                action.run();
            }
        });
        return item;
    }
}
