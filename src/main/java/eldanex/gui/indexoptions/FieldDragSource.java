/*
 * Supplies drag data for the field weights table: when the drop target accepts plain text, the
 * data is a fixed marker followed by the index of the selected row.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;

class FieldDragSource extends DragSourceAdapter {
   final TextIndexOptions owner;

   FieldDragSource(final TextIndexOptions owner) {
      this.owner = owner;
   }

   @Override
   public void dragSetData(DragSourceEvent event) {
      String selectionIndexStr = String.valueOf(owner.fieldWeightsTable.getSelectionIndex());

      if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
         event.data = "$3T_shuffle$" + selectionIndexStr;
      }
   }
}
