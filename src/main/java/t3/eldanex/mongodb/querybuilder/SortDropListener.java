/*
 * Drop handler for a single sort drop area. While something is dragged over the area it highlights
 * the area and records it as the container's drop target. On drop, it either adds the dragged
 * document fields as new sort entries or moves a dragged sort item above this area. Enter and
 * leave events go through the container's drag history. A leave for an area that is no longer the
 * most recently entered one therefore leaves the current drop target in place.
 */
package t3.eldanex.mongodb.querybuilder;

import app.utils.SortDropArea;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;

import app.utils.DragDataStore;
import app.utils.document.FieldNode;
import app.utils.gui.Colors;
import t3.utils.gui.theming.Theme;

public class SortDropListener extends DropTargetAdapter {

    final SortContainer sortContainer;
    final SortDropArea target;

    public SortDropListener(SortDropArea target, SortContainer sortContainer) {
        this.target = target;
        this.sortContainer = sortContainer;
    }

    @Override
    public void dragEnter(DropTargetEvent e) {
        if (TextTransfer.getInstance().isSupportedType(e.currentDataType)) {
            // Highlight colors are applied only outside tracking mode; in tracking mode the
            // container paints an insertion line instead.
            if (!sortContainer.getCallbacks().isTracking()) {
                target.setBackground(Colors.getDropBackground());
                target.setForeground(
                        Colors.getDropForeground());
                target.setColors(target.getBackground(),
                        target.getForeground());
            }
        }
        // The target is recorded whatever the data type, and pushed on the history so dragLeave
        // can match it.
        sortContainer.setDropTarget(target);
        sortContainer.setPendingDropTarget(sortContainer.getDropTarget());
        sortContainer.addDragHistory(target);
        sortContainer.redraw();
    }

    @Override
    public void dragLeave(DropTargetEvent e) {
        if (!sortContainer.getCallbacks().isTracking()) {
            // Restores the parent's background and the theme's text color, falling back to black.
            target.setBackground(target.getParent().getBackground());
            target.setColors(target.getBackground(), Theme.getColor(
                    "text",
                    target.getDisplay().getSystemColor(SWT.COLOR_BLACK)));
        }
        // A leave for an area that is not the most recently entered one keeps the current drop
        // target.
        if (!sortContainer.popDragHistory(target)) {
            return;
        }
        sortContainer.setDropTarget(null);
        // The drop target is cleared, but the area stays pending, so the container's own drop
        // listener can still use it.
        sortContainer.setPendingDropTarget(target);
        sortContainer.redraw();
    }

    @Override
    public void drop(DropTargetEvent e) {
        if (TextTransfer.getInstance().isSupportedType(e.currentDataType)) {
            if (e.data instanceof String) {
                Object object = DragDataStore.deserialize((String) e.data);
                if (object instanceof List) {
                    try {
                        for (FieldNode node : (List<FieldNode>) object) {
                            // Each dragged field of a supported type becomes an ascending sort
                            // entry opened for editing; any other field shows a message instead.
                            if (AbstractValueInput.isSupportedType(node.getFieldType())) {
                                // add new field
                                sortContainer.addField(node.getPath());
                            } else {
                                ContextEntry.showUnsupportedTypeMessage(target.getShell());
                            }
                        }
                    } catch (ClassCastException x) {
                        // suppress
                    }
                } else if (object instanceof PrivateKeyStoreListener) {
                    // The dragged item is placed above this area.
                    sortContainer.setDropTarget(target);
                    sortContainer.moveItem((PrivateKeyStoreListener) object);
                }
            }
        }
        // The drag state is reset after every drop, whether or not the data was used.
        sortContainer.setDropTarget(null);
        sortContainer.clearDragHistory();
        sortContainer.redraw();
    }
}
