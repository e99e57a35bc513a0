/*
 * Static helpers that add items to an SWT context menu. Separators are added only when there are
 * earlier entries to split from, so a menu never opens with a separator. The listeners call back
 * into the host view or the cursor view at the moment an item is chosen, not when the menu is
 * built.
 */
package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.docsview.cursor.LiveCursorView;

/**
 * Shared pieces of the documents views' context menus.
 */
public final class CopyMenuHelper {
    private CopyMenuHelper() {
    }

    /**
     * Opens the copy section: a separator when the menu already has entries.
     */
    public static void addSelectionCopyItem(Menu menu, boolean added) {
        // With added false, or an empty menu, no separator is added, which avoids a leading
        // separator.
        if (added && menu.getItemCount() > 0) {
            new MenuItem(menu, SWT.SEPARATOR);
        }
    }

    /**
     * Adds the copy items of a selected field: its value and its path. A separator goes first
     * when the JSON text copy item was added before. Returns true when items were added.
     */
    public static boolean addCopyMenuItems(CollectionView host, Menu menu, DocumentState state, boolean textCopy) {
        // Field-level items make sense only when exactly one field or one array element is
        // selected. In that case the method adds nothing and reports false.
        if (!state.isSingleField() && !state.isSingleElement()) {
            return false;
        }
        if (textCopy) {
            new MenuItem(menu, SWT.SEPARATOR);
        }
        final MenuItem value = new MenuItem(menu, SWT.PUSH);
        value.setText("Copy Value");
        value.addListener(SWT.Selection, e -> host.copyValues(CopyMode.FIELD));
        final MenuItem path = new MenuItem(menu, SWT.PUSH);
        path.setText("Copy Field Path");
        path.addListener(SWT.Selection, e -> host.copyFieldPath());
        return true;
    }

    /**
     * Adds the cursor view's own entries: "Export Documents...", enabled when the cursor's
     * documents can be exported.
     */
    public static void populate(Menu menu, LiveCursorView view, boolean exportable, boolean separator) {
        if (separator && menu.getItemCount() > 0) {
            new MenuItem(menu, SWT.SEPARATOR);
        }
        final MenuItem export = new MenuItem(menu, SWT.PUSH);
        export.setText("Export Documents...");
        // The item is always added, and is only disabled when the documents can't be exported, so
        // the menu layout stays the same.
        export.setEnabled(exportable);
        export.addListener(SWT.Selection, e -> view.exportDocuments());
    }
}
