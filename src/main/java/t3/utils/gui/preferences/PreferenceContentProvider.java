package t3.utils.gui.preferences;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;

import t3.utils.gui.settings.tree.SettingsNode;

/**
 * The preferences tree: the root nodes given as input and the children of each node.
 */
class PreferenceContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object input) {
        if (input instanceof Object[] array) {
            return array;
        }
        if (input instanceof Collection<?> collection) {
            return collection.toArray();
        }
        return new Object[0];
    }

    @Override
    public Object[] getChildren(Object parent) {
        return parent instanceof SettingsNode node ? node.getChildren().toArray() : new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        return element instanceof SettingsNode node && !node.getChildren().isEmpty();
    }
}
