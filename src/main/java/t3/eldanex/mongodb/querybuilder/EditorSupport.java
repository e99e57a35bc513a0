/*
 * Static helper that wires a value editor's Text to its FieldRow. A text drop target passes the
 * first dropped FieldNode to the row's applyField. The default-selection event (Return in a
 * single-line text) refreshes through the root group's callbacks. It does nothing for a null row
 * or a null or disposed text.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Text;

import app.utils.ListDropHandler;
import app.utils.document.FieldNode;

/**
 * Ties a value editor's text to the query builder row it belongs to: a field dragged from the
 * results onto the value fills the whole row (field, type and value), and Return runs the query.
 */
public final class EditorSupport {

    private EditorSupport() {
    }

    public static void attachTree(Text text, FieldRow row) {
        if (row == null || text == null || text.isDisposed()) {
            return;
        }
        // SWT keeps a control's DropTarget under DROP_TARGET_KEY and refuses a second one on the
        // same control, so an existing target is kept as it is.
        if (text.getData(DND.DROP_TARGET_KEY) == null) {
            DropTarget target = new DropTarget(text, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
            target.setTransfer(new Transfer[]{TextTransfer.getInstance()});
            target.addDropListener(new ListDropHandler(text, (List items) -> {
                // Only the first dropped item counts; an empty list or a first item that isn't a
                // field changes nothing.
                if (!items.isEmpty() && items.get(0) instanceof FieldNode node) {
                    row.applyField(node);
                }
            }));
        }
        text.addListener(SWT.DefaultSelection, e -> {
            QueryGroup root = row.findRootGroup();
            // Without a root group, or while the query is invalid, Return does not refresh.
            if (root != null && !root.isInvalid()) {
                root.getCallbacks().refresh();
            }
        });
    }
}
