/*
 * Installs a menu-detect listener that moves the selection to the right-clicked item before the
 * context menu is built.
 */
package app.explorer.tree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Makes a tree's context menu act on the item under the mouse: right-clicking an item that is not
 * selected selects it (alone) before the menu opens.
 */
final class TreeMenuSupport {

    private TreeMenuSupport() {
    }

    static void install(Tree tree) {
        tree.addListener(SWT.MenuDetect, event -> {
            // Menus opened from the keyboard keep the current selection.
            if (event.detail != SWT.MENU_MOUSE) {
                return;
            }
            // Event coordinates are display-relative; toControl converts them so that getItem
            // finds the row under the pointer.
            TreeItem item = tree.getItem(tree.toControl(new Point(event.x, event.y)));
            // Right-clicking inside an existing multi-selection keeps that selection whole.
            if (item != null && !java.util.Arrays.asList(tree.getSelection()).contains(item)) {
                tree.setSelection(item);
                // Tree.setSelection sends no Selection event, so one is fired by hand to keep
                // selection listeners up to date.
                tree.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
            }
        });
    }
}
