/*
 * On focus loss of the comment field, hands the SchemaNode behind the selected breadcrumb item to
 * the panel callback's commentChanged. Nothing happens when no callback is set, when nothing is
 * selected or when the item's data is not a SchemaNode.
 */
package schema.explorer.view;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * When the comment field loses the focus, the listener is told once more about the node's final comment, so it
 * can keep it.
 */
class CommentFocusListener extends FocusAdapter {

    final SchemaExplorerPanel panel;

    CommentFocusListener(SchemaExplorerPanel panel) {
        this.panel = panel;
    }

    @Override
    public void focusLost(FocusEvent e) {
        if (panel.callback == null) {
            return;
        }
        // The cast assumes the model's selection is always a BreadcrumbItem.
        panel.itemModel.getSelected()
                .map(item -> ((BreadcrumbItem) item).getData())
                .filter(t3.schema.model.SchemaNode.class::isInstance)
                .ifPresent(node -> panel.callback.commentChanged((t3.schema.model.SchemaNode) node));
    }
}
