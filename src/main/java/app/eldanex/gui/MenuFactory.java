/*
 * Static builders for the items of the main menu classes, every one an AcceleratorWidget.
 * createCascade makes drop-down menus and createItem wires an action to SWT selection; most other
 * builders delegate to these two. Feature items come back null when their feature cannot be used.
 * computeOpenTabEnabled and updateItems serve menu listeners when menus open or shortcuts change.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.gui.AcceleratorWidget;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.swt.SwtUtils;

/**
 * Creates the items of the main menu bar and its menus: cascades, push items running an action,
 * check items bound to a shortcut, and items shown only when their feature is licensed.
 */
final class MenuFactory {

    private MenuFactory() {
    }

    /** Adds a cascade with the text to the menu (bar) and returns its drop-down menu. */
    static Menu createCascade(Menu parent, String text) {
        // setMenu only accepts a DROP_DOWN menu in the same shell as the item, hence the parent's
        // shell and this style.
        Menu menu = new Menu(parent.getShell(), SWT.DROP_DOWN);
        AcceleratorWidget item = new AcceleratorWidget(parent, SWT.CASCADE);
        item.setText(text);
        item.setMenu(menu);
        return menu;
    }

    /**
     * This and createSubMenu are further names for createCascade.
     */
    static Menu createSubmenu(Menu parent, String text) {
        return createCascade(parent, text);
    }

    static Menu createSubMenu(Menu parent, String text) {
        return createCascade(parent, text);
    }

    /** An item of the given style that runs the action when selected. */
    static AcceleratorWidget createItem(Menu menu, String text, Runnable action, int style) {
        AcceleratorWidget item = new AcceleratorWidget(menu, style);
        item.setText(text);
        // The action runs on every selection, including each toggle of a check or radio item.
        item.addListener(SWT.Selection, event -> action.run());
        return item;
    }

    /**
     * A further name for createItem, like createActionItem and createCommandItem with its fixed
     * push style.
     */
    static AcceleratorWidget addItem(Menu menu, String text, Runnable action, int style) {
        return createItem(menu, text, action, style);
    }

    static AcceleratorWidget createActionItem(Menu menu, String text, Runnable action, int style) {
        return createItem(menu, text, action, style);
    }

    static AcceleratorWidget createCommandItem(Menu menu, String text, Runnable action) {
        return createItem(menu, text, action, SWT.PUSH);
    }

    /** A push item with only its text; callers add the listener. */
    static AcceleratorWidget createTextItem(Menu menu, String text) {
        AcceleratorWidget item = new AcceleratorWidget(menu, SWT.PUSH);
        item.setText(text);
        return item;
    }

    static AcceleratorWidget createMenuItem(Menu menu, String text) {
        return createTextItem(menu, text);
    }

    /** A check item that answers the action's shortcut. */
    static AcceleratorWidget createCheckItem(Menu menu, String text, ShortcutAction action, ShortcutTable table) {
        // No selection listener is added here; the item's behaviour comes from the ShortcutUtils
        // binding.
        AcceleratorWidget item = new AcceleratorWidget(menu, SWT.CHECK);
        item.setText(text);
        ShortcutUtils.bindWidget(item, action, table);
        return item;
    }

    /**
     * Null when the feature is not licensed, so the item is left out of the menu; callers allow
     * for a missing item.
     */
    static AcceleratorWidget createFeatureItem(Menu menu, String text, Feature feature, Runnable action) {
        // E.g. without Feature.QUERY_PROFILER, createQueryProfilerItem returns null and the
        // profiler item never appears.
        if (!AppRuntime.canUseFeature(feature)) {
            return null;
        }
        return createItem(menu, text, action, SWT.PUSH);
    }

    static AcceleratorWidget addFeatureItem(Menu menu, String text, Feature feature, Runnable action) {
        return createFeatureItem(menu, text, feature, action);
    }

    /**
     * "Query Profiler" item: logs where it was started from, then opens the profiler on the
     * database selected in the tree. Null without the feature.
     */
    static AcceleratorWidget createQueryProfilerItem(Menu menu, Runnable telemetry) {
        AcceleratorWidget item = createFeatureItem(menu, "Query &Profiler", Feature.QUERY_PROFILER, () -> {
            // The telemetry runnable runs before the profiler opens, each time the item is chosen.
            telemetry.run();
            AppWindow.getInstance().openQueryProfiler();
        });
        return item;
    }

    /**
     * "Open Collection Tab" applies to an open documents view or to exactly one collection or view
     * selected in the tree.
     */
    static boolean computeOpenTabEnabled(boolean documentsViewActive, ContextMenuState views,
            ContextMenuState collections, ContextMenuState connections) {
        if (documentsViewActive) {
            return true;
        }
        // E.g. with no documents view open and two collections selected, the result is false
        // unless a connection has an active collection. One selected view gives true.
        return views.singleSelection || collections.singleSelection || connections.hasActiveCollection;
    }

    /** Re-renders the accelerator labels of the menu's live items after shortcuts changed. */
    static void updateItems(Menu menu, boolean applyStyle, MenuItem[] items) {
        // A null or disposed menu means no item is touched.
        if (SwtUtils.isNullOrDisposed(menu)) {
            return;
        }
        for (MenuItem item : items) {
            // Nothing is restyled when applyStyle is false. Plain MenuItems and disposed items are
            // always skipped.
            if (applyStyle && item instanceof AcceleratorWidget widget && !item.isDisposed()) {
                widget.applyStyle();
            }
        }
    }
}
