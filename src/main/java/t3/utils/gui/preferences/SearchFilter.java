package t3.utils.gui.preferences;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import t3.utils.gui.settings.tree.SettingsNode;

/**
 * Lets through the tree nodes that the dialog's search matched, by name or by the content of
 * their page, and the nodes with such a node below them.
 */
class SearchFilter extends ViewerFilter {

    private final PreferencesDialog dialog;

    SearchFilter(PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        return element instanceof SettingsNode node && matches(node);
    }

    private boolean matches(SettingsNode node) {
        if (dialog.matchedItems.contains(node) || dialog.matchedNodes.contains(node.getPage())) {
            return true;
        }
        for (SettingsNode child : node.getChildren()) {
            if (matches(child)) {
                return true;
            }
        }
        return false;
    }
}
