/*
 * Drag listener for a subgroup. On start it refuses to drag the root group; otherwise it turns on
 * the builder's tracking, sets the drag image and outlines the group in its parent. On finish it
 * turns tracking off and clears the parent's highlight, drop candidate and pending state. The
 * dragged object itself comes from the supplier handed to DragDataSource.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.function.Supplier;

import org.eclipse.swt.dnd.DragSourceEvent;

import app.utils.DragDataSource;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * Drag source of a subgroup (its header, move icon and row area): the group itself is dragged and
 * outlined while the drag lasts, and the builder tracks the drop position.
 */
class DragHandler extends DragDataSource {

    final QueryGroup group;

    DragHandler(QueryGroup group, Supplier dragData) {
        super(dragData);
        this.group = group;
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        QueryGroup parent = group.getParentGroup();
        // Only the root group has no parent; setting doit to false cancels the drag in SWT.
        if (parent == null) {
            // the root group can't be moved
            event.doit = false;
            return;
        }
        group.getCallbacks().setTracking(true);
        event.image = IconRegistry.getImage(IconKey.DragRule);
        parent.setHighlightItem(group);
        // A drop candidate left over from an earlier drag is cleared before the redraw.
        parent.setDropCandidate(null);
        parent.redrawAll();
    }

    @Override
    public void dragFinished(DragSourceEvent event) {
        // Tracking is reset before the parent check, so it is switched off even when the parent is
        // gone or disposed.
        group.getCallbacks().setTracking(false);
        QueryGroup parent = group.getParentGroup();
        if (parent != null && !parent.isDisposed()) {
            parent.setHighlightItem(null);
            parent.setDropCandidate(null);
            parent.clearPending();
            parent.redrawAll();
        }
    }
}
