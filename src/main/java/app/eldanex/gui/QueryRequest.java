/*
 * Adds an Open drop-down tool item to a toolbar and handles its clicks. A click on the button runs
 * the load-query action when saved queries are available and the open-file action otherwise. A
 * click on the arrow rebuilds a pop-up menu. The menu is the only mutable state: each build
 * disposes the previous menu, and disposing the toolbar disposes the last one.
 */
package app.eldanex.gui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.gui.sqltab.SqlTabType;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * The "Open" drop-down of a query tab's toolbar: the button opens the saved queries, the arrow
 * offers Load query, Load file and the SQL queries saved at the top of the query store.
 */
public class QueryRequest {

    private static final int MAX_LISTED = 15;

    private final ToolItem item;
    private final FolderRegistry store;
    private final Runnable loadQuery;
    private final Runnable openFile;
    private final Consumer<SavedQuery> openSaved;
    private Menu menu;

    public QueryRequest(ToolBar toolBar, FolderRegistry store, Runnable loadQuery, Runnable openFile,
            Consumer<SavedQuery> openSaved) {
        this.store = store;
        this.loadQuery = loadQuery;
        this.openFile = openFile;
        this.openSaved = openSaved;
        this.item = new ToolItem(toolBar, SWT.DROP_DOWN);
        item.setText("Open");
        item.setImage(IconRegistry.get(IconKey.Open));
        item.setToolTipText("Load a saved query or a file");
        // The pop-up menu belongs to the shell, not the toolbar, so it is disposed here explicitly
        // when the toolbar goes.
        toolBar.addDisposeListener(e -> {
            if (menu != null && !menu.isDisposed()) {
                menu.dispose();
            }
        });
        item.addListener(SWT.Selection, event -> {
            // SWT.ARROW in the detail marks a click on the drop-down arrow rather than on the
            // button itself.
            if (event.detail == SWT.ARROW) {
                showMenu(toolBar);
            } else if (AppRuntime.isAvailable(Feature.SAVED_QUERIES_AND_HISTORY)) {
                loadQuery.run();
            } else {
                openFile.run();
            }
        });
    }

    private void showMenu(ToolBar toolBar) {
        // Building a new menu each time keeps its entries current with the store and the feature
        // state.
        if (menu != null && !menu.isDisposed()) {
            menu.dispose();
        }
        menu = new Menu(toolBar.getShell(), SWT.POP_UP);
        if (AppRuntime.isAvailable(Feature.SAVED_QUERIES_AND_HISTORY)) {
            MenuItem load = new MenuItem(menu, SWT.PUSH);
            load.setText("Load query...");
            load.setImage(IconRegistry.get(IconKey.Open));
            load.addListener(SWT.Selection, e -> loadQuery.run());
        }
        MenuItem file = new MenuItem(menu, SWT.PUSH);
        file.setText("Load file...");
        file.setImage(IconRegistry.get(IconKey.OpenFile));
        file.addListener(SWT.Selection, e -> openFile.run());

        if (AppRuntime.isAvailable(Feature.SAVED_QUERIES_AND_HISTORY)) {
            int listed = 0;
            for (BookmarkEntry entry : store.getChildren(FolderRegistry.getRootId())) {
                // Only SavedQuery entries of the SQL tab type are listed; every other root entry
                // is skipped.
                if (!(entry instanceof SavedQuery query) || !SqlTabType.typeId().equals(entry.getType())) {
                    continue;
                }
                // The separator is added before the first listed query only, so no separator is
                // left dangling when nothing matches.
                if (listed++ == 0) {
                    new MenuItem(menu, SWT.SEPARATOR);
                }
                MenuItem saved = new MenuItem(menu, SWT.PUSH);
                // Ampersands are doubled so SWT shows them literally instead of treating them as
                // mnemonic markers.
                saved.setText(query.getDisplayName().replace("&", "&&"));
                saved.setImage(IconRegistry.get(IconKey.SQLQuery));
                saved.addListener(SWT.Selection, e -> openSaved.accept(query));
                // Stops after the 15th listed query; e.g. 20 matching entries show the first 15 in
                // store order.
                if (listed >= MAX_LISTED) {
                    break;
                }
            }
        }
        Rectangle bounds = item.getBounds();
        // The menu opens at the button's bottom-left corner, converted from toolbar to display
        // coordinates.
        Point at = toolBar.toDisplay(bounds.x, bounds.y + bounds.height);
        menu.setLocation(at);
        menu.setVisible(true);
    }
}
