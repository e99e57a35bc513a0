/*
 * Supplies the tree's labels. ResourceItems show their own name and an icon looked up in
 * IconRegistry, and GroupNodes use the main dialog-title font. Any other element falls back to the
 * ColumnLabelProvider defaults.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

import app.explorer.tree.GroupNode;
import app.explorer.tree.ResourceItem;
import t3.utils.swt.SwtUtils;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.utils.gui.icons.IconRegistry;

class NodeLabelProvider extends ColumnLabelProvider {
    // ========================= Fields =========================

    final BookmarkBrowser owner;

    // ========================= Constructors =========================

    NodeLabelProvider(BookmarkBrowser panel) {
        this.owner = panel;
    }

    // ========================= LabelProvider life cycle =========================

    @Override
    public String getText(Object element) {
        // Non-ResourceItem elements get the inherited text, which is the element's toString.
        if (element instanceof ResourceItem ri) return ri.getName();
        return super.getText(element);
    }

    @Override
    public Image getImage(Object element) {
        // The item's icon key is resolved through IconRegistry.
        if (element instanceof ResourceItem ri) return IconRegistry.getImage(ri.getIcon());
        return super.getImage(element);
    }

    @Override
    public Font getFont(Object element) {
        // Only GroupNodes get the title font, which is built for the current display.
        if (element instanceof GroupNode) {
            return FontSettings.getFont(
                    FontKey.DIALOG_TITLE_MAIN_FONT,
                    SwtUtils.getDisplay()
            );
        }
        return super.getFont(element);
    }
}
