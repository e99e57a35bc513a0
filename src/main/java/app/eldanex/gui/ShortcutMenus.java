/*
 * Builds the Edit menu and creates the View menu through ViewMenu, then switches their items on
 * and off as the window's state changes. The Edit items act on whatever control has keyboard focus
 * when one is picked: StyledText runs the matching editor action, and Text and Combo call their
 * own clipboard methods. buildShortcutMenu must run before the setters and updateMenus. Until
 * then, the View setters and updateMenus do nothing because viewMenu is null.
 */
package app.eldanex.gui;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import app.utils.Platform;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.Connection;

/**
 * Builds the Edit menu (cut, copy, paste and select all in the focused editor or field, and the
 * preferences) and the View menu, and keeps their items enabled to fit the active tab.
 */
class ShortcutMenus {

    final AppWindow appWindow;
    private final Menu menuBar;
    final Supplier<Connection> connectionSupplier;
    private final ShortcutTable shortcutTable;

    private MenuItem cutItem;
    private MenuItem copyItem;
    private MenuItem pasteItem;
    private MenuItem selectAllItem;
    private ViewMenu viewMenu;

    ShortcutMenus(AppWindow appWindow, Menu menuBar, Supplier<Connection> connectionSupplier, ShortcutTable shortcutTable) {
        this.appWindow = appWindow;
        this.menuBar = menuBar;
        this.connectionSupplier = connectionSupplier;
        this.shortcutTable = shortcutTable;
    }

    void buildShortcutMenu() {
        // Creating the cascade under the menu bar fixes its place among the top-level menus, so
        // call order decides where Edit appears.
        MenuItem cascade = new MenuItem(menuBar, SWT.CASCADE);
        cascade.setText("&Edit");
        Menu menu = new Menu(cascade);
        cascade.setMenu(menu);

        cutItem = addItem(menu, "Cu&t\tCtrl+X", ST.CUT);
        copyItem = addItem(menu, "&Copy\tCtrl+C", ST.COPY);
        pasteItem = addItem(menu, "&Paste\tCtrl+V", ST.PASTE);
        new MenuItem(menu, SWT.SEPARATOR);
        selectAllItem = addItem(menu, "Select &All\tCtrl+A", ST.SELECT_ALL);

        // On macOS no Preferences item is added here; elsewhere it opens the settings dialog on
        // the main shell.
        if (!Platform.isMac()) {
            new MenuItem(menu, SWT.SEPARATOR);
            MenuItem preferences = new MenuItem(menu, SWT.PUSH);
            preferences.setText("&Preferences...");
            preferences.addListener(SWT.Selection, e -> appWindow.getConnectionDialogs().showSettingsDialog(AppWindow.getShell()));
        }

        // The View menu is created after Edit, so it comes after Edit on the menu bar.
        viewMenu = new ViewMenu(appWindow, menuBar, connectionSupplier, shortcutTable);
        viewMenu.createMenuItems();
    }

    /** An edit command for the focused text control; the shortcut is only shown, the control handles the key itself. */
    private static MenuItem addItem(Menu menu, String text, int action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        // The shortcut after the tab in the label is display text only; no accelerator is set, so
        // the key press goes straight to the focused control.
        item.addListener(SWT.Selection, e -> runOnFocusControl(action));
        return item;
    }

    private static void runOnFocusControl(int action) {
        // The focus is read when the item is picked. If focus is on a control of any other kind,
        // nothing happens.
        Control focus = Display.getCurrent().getFocusControl();
        if (focus instanceof StyledText styled) {
            styled.invokeAction(action);
        } else if (focus instanceof Text text) {
            switch (action) {
                case ST.CUT -> text.cut();
                case ST.COPY -> text.copy();
                case ST.PASTE -> text.paste();
                case ST.SELECT_ALL -> text.selectAll();
                default -> { }
            }
        } else if (focus instanceof Combo combo) {
            // A Combo has no select-all call here, so Select All does nothing while a Combo has
            // focus.
            switch (action) {
                case ST.CUT -> combo.cut();
                case ST.COPY -> combo.copy();
                case ST.PASTE -> combo.paste();
                default -> { }
            }
        }
    }

    /** Enables the edit commands while an editor (query, shell, SQL...) is active. */
    void setEditorActionsEnabled(boolean enabled) {
        SwtUtils.setEnabled(cutItem, enabled);
        SwtUtils.setEnabled(pasteItem, enabled);
        SwtUtils.setEnabled(selectAllItem, enabled);
        // Copy is enabled whatever the flag says; only cut, paste and select all follow it.
        SwtUtils.setEnabled(copyItem, true);
    }

    /** Enables the View menu's result commands (tree/table/JSON view, refresh) while results are shown. */
    void setResultActionsEnabled(boolean enabled) {
        // Before buildShortcutMenu runs there is no View menu, so the call does nothing.
        if (viewMenu != null) {
            viewMenu.setViewTogglesEnabled(enabled);
            viewMenu.setRefreshViewEnabled(enabled);
        }
    }

    /** Enables closing and switching tabs while tabs are open. */
    void setTabActionsEnabled(boolean enabled) {
        if (viewMenu != null) {
            viewMenu.setTabEnabled(enabled);
        }
    }

    /**
     * Brings the View menu in line with the active tab: with refresh, its items are recomputed;
     * splitting is offered only when the active tab folder has more than one tab.
     */
    void updateMenus(boolean refresh, boolean canSplit) {
        if (viewMenu == null) {
            return;
        }
        if (refresh) {
            // Refresh recomputes the View menu's state before the tab and split flags are set, so
            // the flags given here take effect after the recompute.
            viewMenu.refreshState();
        }
        // Tab actions are always switched on here; only splitting follows the canSplit argument.
        viewMenu.setTabAndSplitEnabled(true, canSplit);
    }
}
