/*
 * Drag source for a row editor. Starting a drag turns tracking on in the callbacks, shows the
 * drag-rule icon and makes the row the drop candidate. Finishing turns tracking off and clears the
 * candidate. Both ends clear the view's drag source and redraw the parent view. The dragged data
 * comes from the supplier given to the DragDataSource base.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.function.Supplier;

import org.eclipse.swt.dnd.DragSourceEvent;

import app.utils.DragDataSource;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

class ItemDragSource extends DragDataSource {
  final RowEditor rowEditor;

  ItemDragSource(RowEditor rowEditor, Supplier dragData) {
    super(dragData);
    this.rowEditor = rowEditor;
  }

  @Override
  public void dragStart(DragSourceEvent event) {
    rowEditor.parentView.getCallbacks().setTracking(true);
    event.image = IconRegistry.getImage(IconKey.DragRule);
    rowEditor.parentView.setDropCandidate(rowEditor);
    rowEditor.parentView.setDragSource((DragSource) null);
    rowEditor.parentView.redraw();
  }

  public void dragFinished(DragSourceEvent event) {
    rowEditor.parentView.getCallbacks().setTracking(false);
    rowEditor.parentView.setDropCandidate(null);
    rowEditor.parentView.setDragSource((DragSource) null);
    rowEditor.parentView.redraw();
  }
}
