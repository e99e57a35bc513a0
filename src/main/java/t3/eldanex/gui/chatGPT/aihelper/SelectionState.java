/*
 * Recolours the checkbox composites stored on tree rows so they follow the tree's selection.
 * refresh() must be called after the selection or expansion changes. It walks the visible rows and
 * paints each stored checkbox with the selection colour or with the tree's background.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.swt.ColorPalette;

/**
 * Paints the context picker's row checkboxes like the row they sit on: selected rows get the selection colour.
 */
final class SelectionState {
    /** Key under which a row keeps its checkbox composite. */
    static final String CHECKBOX_KEY = "contextCheckbox";

    private final Tree tree;

    SelectionState(Tree tree) {
        this.tree = tree;
    }

    /** The checkbox composite of the row, or null. */
    static Composite findCheckbox(TreeItem item) {
        // Returns null for a null or disposed row, a row with no composite under the key, or a
        // disposed composite.
        Object data = item == null || item.isDisposed() ? null : item.getData(CHECKBOX_KEY);
        return data instanceof Composite composite && !composite.isDisposed() ? composite : null;
    }

    void refresh() {
        if (tree.isDisposed()) {
            return;
        }
        java.util.Set<TreeItem> selected = java.util.Set.of(tree.getSelection());
        paint(tree.getItems(), selected);
        tree.redraw();
    }

    private void paint(TreeItem[] items, java.util.Set<TreeItem> selected) {
        for (TreeItem item : items) {
            Composite box = findCheckbox(item);
            if (box != null) {
                box.setBackground(selected.contains(item) ? ColorPalette.selectionColor() : tree.getBackground());
                // The children get the composite's colour too, so the whole checkbox shows one
                // colour.
                for (Control child : box.getChildren()) {
                    child.setBackground(box.getBackground());
                }
            }
            // Only expanded rows are descended into; rows under a collapsed parent keep their last
            // colour until a refresh after expanding.
            if (item.getExpanded()) {
                paint(item.getItems(), selected);
            }
        }
    }

    static int style() {
        return SWT.NONE;
    }
}
