/*
 * Drop listener for a group's header. When a drag enters, the insertion marker moves to the
 * group's first member and the header is pushed as pending. When the drag leaves and that pending
 * header is consumed, the marker becomes the drop candidate. The drop itself goes to the consumer
 * given to DropTargetHandler.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.function.Consumer;

import org.eclipse.swt.dnd.DropTargetEvent;

import app.utils.DropTargetHandler;

/**
 * Drop listener of a group's header: while an entry is dragged over the header, the insertion
 * marker shows above the group's first member, where the dropped entry is placed.
 */
class DropHandler extends DropTargetHandler {

    final QueryGroup group;

    DropHandler(QueryGroup group, Consumer handler) {
        super(handler);
        this.group = group;
    }

    @Override
    public void dragEnter(DropTargetEvent event) {
        // A group without members marks nothing and pushes nothing; only the redraw happens.
        if (!group.members.isEmpty()) {
            group.setHoverItem((ConfigTreeView) group.members.get(0));
            group.pushPending(group.header);
        }
        group.redrawAll();
    }

    @Override
    public void dragLeave(DropTargetEvent event) {
        if (!group.consumePending(group.header)) {
            return;
        }
        // The hovered member becomes the drop candidate before the hover is cleared, so the
        // position survives the pointer leaving the header.
        group.setDropCandidate(group.getHoverItem());
        group.setHoverItem(null);
        group.redrawAll();
    }
}
