/*
 * Tree viewer filter that reads the dialog's matchedItems and matchedNodes on every call. A node
 * shows when it or any descendant is matched directly or through its page, or when any ancestor is
 * a matched item.
 */
package t3.utils.gui.preferences;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import t3.utils.gui.settings.tree.SettingsNode;

/**
 * Lets through the tree nodes that the dialog's search matched, by name or by the content of
 * their page, the nodes with such a node below them, and the nodes below a node matched by name
 * (before any search every root counts as matched, so the whole tree shows).
 */
class SearchFilter extends ViewerFilter {

    private final PreferencesDialog dialog;

    SearchFilter(PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        // Elements that are not SettingsNodes are always hidden.
        return element instanceof SettingsNode node && (matches(node) || belowMatchedItem(node));
    }

    private boolean belowMatchedItem(SettingsNode node) {
        for (SettingsNode ancestor : dialog.settingsModel.pathTo(node)) {
            // pathTo includes the node itself, which is skipped so that a node does not count as
            // below itself.
            if (!ancestor.equals(node) && dialog.matchedItems.contains(ancestor)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(SettingsNode node) {
        // The recursion covers all descendants, so a deep match keeps every node on the way down
        // to it visible.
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
