/*
 * Supplies the row text for a keymap viewer column: an ActionCategory shows its display string, a
 * ShortcutAction its description, and any other element, null included, an empty label.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.keybinding.ActionCategory;
import t3.utils.keybinding.ShortcutAction;

class ItemLabelProvider extends ColumnLabelProvider {

    final KeymapPage keymapPage;

    ItemLabelProvider(KeymapPage keymapPage) {
        this.keymapPage = keymapPage;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof ActionCategory)
            return ((ActionCategory) element).getDisplayString();
        else if (element instanceof ShortcutAction)
            return ((ShortcutAction) element).getDescription();

        return "";
    }

}
