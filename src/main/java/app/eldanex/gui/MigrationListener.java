/*
 * Selection listener for the toolbar's migration button that builds a fresh pop-up menu with two
 * entries each time it fires and shows it just below the button. Each entry, when chosen, asks the
 * application window held by GlobalToolBar to open the matching feature gate in the current tab.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.gui.AcceleratorWidget;
import t3.task.feature.FeatureGate;

/**
 * The toolbar's "SQL Migration" drop-down: a click on the button or its arrow offers both
 * directions, and the chosen one opens in the current tab folder.
 */
class MigrationListener extends SelectionAdapter {

    final ToolItem item;
    final ToolBar bar;

    MigrationListener(ToolItem item, ToolBar bar) {
        this.item = item;
        this.bar = bar;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Menu menu = new Menu(bar.getShell(), SWT.POP_UP);
        addEntry(menu, "MongoDB to SQL Migration", FeatureGate.MIGRATION_TO_SQL);
        addEntry(menu, "SQL to MongoDB Migration", FeatureGate.MIGRATION_FROM_SQL);

        Rectangle bounds = item.getBounds();
        // Item bounds are relative to the toolbar, so the bottom-left corner, moved down by
        // GlobalToolBar.menuYOffset, is converted to display coordinates before the menu is
        // placed.
        Point location = bar.toDisplay(new Point(bounds.x, bounds.y + bounds.height + GlobalToolBar.menuYOffset));
        menu.setLocation(location.x, location.y);
        menu.setVisible(true);
    }

    private static void addEntry(Menu menu, String text, FeatureGate gate) {
        AcceleratorWidget entry = new AcceleratorWidget(menu, SWT.PUSH);
        entry.setText(text);
        entry.addListener(SWT.Selection, event -> GlobalToolBar.appWindow.openInCurrentTab(gate));
    }
}
