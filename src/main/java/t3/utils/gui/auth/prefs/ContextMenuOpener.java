/*
 * Opens the given context menu at the current mouse cursor when an item in the viewer is opened,
 * but only when that item is a ShortcutAction; any other opened item does nothing.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.widgets.Menu;

import t3.utils.keybinding.ShortcutAction;
import t3.utils.swt.ViewerOpenHandler;

class ContextMenuOpener extends ViewerOpenHandler {

    final Menu menu;
    final KeymapPage keymapPage;

    ContextMenuOpener(KeymapPage keymapPage, ColumnViewer viewer, Menu menu) {
        super(viewer);
        this.keymapPage = keymapPage;
        this.menu = menu;
    }

    @Override
    protected void onOpen(Object item) {
        if (item instanceof ShortcutAction) {
            // The menu is moved to the cursor first so it appears where the user opened the item.
            menu.setLocation(menu.getDisplay().getCursorLocation());
            menu.setVisible(true);
        }
    }
}
