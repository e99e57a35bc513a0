/*
 * Drag source for a whole field row. At drag start it turns tracking on in the callbacks, uses the
 * drag-rule icon, highlights the row and clears any drop candidate. At drag end it turns tracking
 * off and clears the highlight and the candidate. Each step redraws all items of the parent view,
 * and the dragged data comes from the supplier passed to the base class.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.function.Supplier;

import org.eclipse.swt.dnd.DragSourceEvent;

import app.utils.DragDataSource;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

class TreeDragSource extends DragDataSource {
  final FieldRow editor;

  TreeDragSource(FieldRow parentComposite, Supplier dragData) {
    super(dragData);
    this.editor = parentComposite;
  }

  @Override
  public void dragStart(DragSourceEvent event) {
    editor.parentView.getCallbacks().setTracking(true);
    event.image = IconRegistry.getImage(IconKey.DragRule);
    editor.parentView.setHighlightItem(editor);
    editor.parentView.setDropCandidate((ConfigTreeView) null);
    editor.parentView.redrawAll();
  }

  public void dragFinished(DragSourceEvent event) {
    editor.parentView.getCallbacks().setTracking(false);
    editor.parentView.setHighlightItem(null);
    editor.parentView.setDropCandidate((ConfigTreeView) null);
    editor.parentView.redrawAll();
  }
}
