/*
 * Adds a Tools cascade to the menu bar and fills it through two addItem overloads: a Runnable is
 * wrapped into a SelectionListener, and both paths end in the same gate. That gate checks the
 * licence twice. canUseFeature runs when the menu is built and leaves the entry out if it fails.
 * promptForFeature runs on every click and must return true before the listener runs. Entries with
 * a null feature are always added and never prompt.
 */
package app.eldanex.gui;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.task.feature.FeatureGate;
import t3.utils.swt.tabs.Connection;

/**
 * Builds the Tools menu: the jobs that open in their own tabs (export, import, data compare,
 * schema, reschema, data masking, SQL migration) and the task list. Entries whose feature is not
 * licensed are left out.
 */
class ToolMenus extends AppWindowOwner {

    private final Menu menuBar;
    final Supplier<Connection> connectionSupplier;

    ToolMenus(AppWindow appWindow, Menu menuBar, Supplier<Connection> connectionSupplier) {
        super(appWindow);
        this.menuBar = menuBar;
        this.connectionSupplier = connectionSupplier;
    }

    void buildToolsMenu() {
        MenuItem cascade = new MenuItem(menuBar, SWT.CASCADE);
        cascade.setText("&Tools");
        Menu menu = new Menu(cascade);
        cascade.setMenu(menu);

        // Export and CSV import pass no feature, so they appear in every edition and never prompt.
        addItem(menu, "&Export...", null, () -> appWindow.openInCurrentTab(FeatureGate.EXPORT));
        addItem(menu, "&Import JSON...", Feature.IMPORT_FROM_JSON, () -> appWindow.openInCurrentTab(FeatureGate.JSON_IMPORT));
        addItem(menu, "Import &CSV...", null, () -> appWindow.openInCurrentTab(FeatureGate.CSV_IMPORT));
        new MenuItem(menu, SWT.SEPARATOR);
        // A doubled ampersand shows one literal '&', while a single one marks the mnemonic letter.
        addItem(menu, "Data &Compare && Sync", Feature.COMPARE_AND_SYNC, () -> appWindow.getDataHub().openCompareAndSync());
        addItem(menu, "&Schema Explorer", Feature.SCHEMA_EXPLORER, () -> appWindow.getDataHub().openSchemaExplorer());
        addItem(menu, "&Reschema", Feature.RESCHEMA, () -> appWindow.openInCurrentTab(FeatureGate.RESCHEMA));
        addItem(menu, "Data &Masking", Feature.DATA_MASKING, () -> appWindow.openInCurrentTab(FeatureGate.DATA_MASKING));
        new MenuItem(menu, SWT.SEPARATOR);
        addItem(menu, "SQL Migration: SQL &to MongoDB", Feature.SQL_MIGRATION,
                () -> appWindow.openInCurrentTab(FeatureGate.MIGRATION_FROM_SQL));
        // This entry passes a SelectionListener directly, so it uses the second overload and
        // receives a SelectionEvent built from the raw SWT event.
        addItem(menu, "SQL Migration: MongoDB to S&QL", Feature.SQL_MIGRATION, new MigrationSelectionListener2(this));
        new MenuItem(menu, SWT.SEPARATOR);
        addItem(menu, "&Tasks", Feature.TASKS, appWindow::getCurrentTabState);
    }

    private static MenuItem addItem(Menu menu, String text, Feature feature, Runnable action) {
        // The event parameter is unnamed and ignored; the action runs with no arguments.
        return addItem(menu, text, feature, SelectionListener.widgetSelectedAdapter(_ -> action.run()));
    }

    /** Left out when the feature (if any) is not licensed; a click asks for the feature first. */
    private static MenuItem addItem(Menu menu, String text, Feature feature, SelectionListener listener) {
        if (feature != null && !AppRuntime.canUseFeature(feature)) {
            // A left-out entry returns null, so a caller that keeps the result must check for it.
            return null;
        }
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> {
            if (feature == null || AppRuntime.promptForFeature(AppWindow.getShell(), feature)) {
                listener.widgetSelected(new SelectionEvent(e));
            }
        });
        return item;
    }
}
