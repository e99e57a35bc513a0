/*
 * Resets the key bindings of every action in one category when a widget is selected, then
 * refreshes the tree viewer so the reset bindings appear.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.keybinding.ActionCategory;
import t3.utils.keybinding.ShortcutAction;

class CategoryActionListener extends SelectionAdapter {
    final Object category;
    final TreeViewer viewer;
    final KeymapPage owner;

    CategoryActionListener(KeymapPage owner, Object category, TreeViewer viewer) {
        this.owner = owner;
        this.category = category;
        this.viewer = viewer;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The category is stored as Object and cast here, so a non-category value fails only when
        // the user clicks.
        for (ShortcutAction action : ShortcutAction.actionsInCategory((ActionCategory) category)) {
            owner.bindings.reset(action);
        }
        viewer.refresh();
    }
}
