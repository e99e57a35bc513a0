/*
 * Tracks drag-over highlighting for one ConfigTreeView, while the DropTargetHandler base handles
 * the drop itself with the given consumer. Entering makes the target the hover item and drop
 * candidate and records it as pending. Leaving clears the hover only if that pending entry is
 * consumed. A drop clears the hover after the base handling, and every step redraws all items.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.function.Consumer;

import org.eclipse.swt.dnd.DropTargetEvent;

import app.utils.DropTargetHandler;

class DropTargetListener extends DropTargetHandler {
  final ConfigTreeView target;

  DropTargetListener(ConfigTreeView parent, Consumer dropConsumer) {
    super(dropConsumer);
    this.target = parent;
  }

  public void dragEnter(DropTargetEvent event) {
    target.parentView.setHoverItem(target);
    target.parentView.setDropCandidate(target.parentView.getHoverItem());
    target.parentView.pushPending(target);
    target.parentView.redrawAll();
  }

  public void dragLeave(DropTargetEvent event) {
    if (!target.parentView.consumePending(target)) {
      return;
    }
    target.parentView.setHoverItem(null);
    target.parentView.setDropCandidate(target);
    target.parentView.redrawAll();
  }

  @Override
  public void handleDroppedKey(Object key) {
    super.handleDroppedKey(key);
    target.parentView.setHoverItem(null);
    target.parentView.redrawAll();
  }
}
