/*
 * Supplies the key binding tree with categories and actions taken from the owning KeymapPage.
 * Roots are categories without a parent, and a category's children are its subcategories followed
 * by its actions. getParent walks the same links upward so the viewer can reveal and expand nested
 * elements.
 */
package t3.utils.gui.auth.prefs;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;

import t3.utils.keybinding.ActionCategory;
import t3.utils.keybinding.ShortcutAction;

public class ConfigTreeContentProvider implements ITreeContentProvider {

    final KeymapPage owner;

    public ConfigTreeContentProvider(KeymapPage keymapPage) {
        this.owner = keymapPage;
    }

    @Override
    public Object[] getChildren(Object parent) {
        if (parent instanceof ActionCategory) {
            // Subcategories are listed before actions; both filters compare with == so only the
            // exact instances held by the page match.
            return ArrayUtils.addAll(owner.getCategories().stream().filter(p->p.getParent()==parent).toArray(), owner.getActions().stream().filter(ca->ca.getCategory()==parent).toArray());
        }
        else
            return new Object[]{};
    }

    @Override
    public Object getParent(Object element) {
        if (element instanceof ShortcutAction) {
            return ((ShortcutAction) element).getCategory();
        }
        if (element instanceof ActionCategory) {
            return ((ActionCategory) element).getParent();
        }
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        // True for every category, even when getChildren returns an empty array.
        return element instanceof ActionCategory;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        // The sized array constructor gives an ActionCategory[] rather than a plain Object[].
        return owner.getCategories().stream().filter(a->a.getParent()==null).toArray(size->new ActionCategory[size]);
    }
}
