/*
 * Builds the right-click menu of the field weights table on demand, offering to move the single
 * selected row up or down by one position. Each entry calls the owner's reorderFields with the
 * current selection index, the target index and a direction constant.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.swt.SwtUtils;
import app.utils.gui.AcceleratorWidget;

class FieldMenuDetectListener implements MenuDetectListener {
   final TextIndexOptions owner;

   FieldMenuDetectListener(TextIndexOptions owner) {
      this.owner = owner;
   }

   @Override
   public void menuDetected(MenuDetectEvent e) {
      // The menu is rebuilt only when exactly one row is selected. With none or several, no menu
      // is shown.
      if (owner.fieldWeightsTable.getSelection().length != 1) {
         owner.fieldWeightsTable.setMenu(null);
      } else {
         // Rows are compared by identity against the first and last table items; a single-row
         // table is both first and last, so its menu gets no entries.
         boolean isFirst = (owner.fieldWeightsTable.getItems()[0] == owner.fieldWeightsTable.getSelection()[0]);
         boolean isLast = (owner.fieldWeightsTable.getItems()[owner.fieldWeightsTable.getItemCount() - 1 ] == owner.fieldWeightsTable.getSelection()[0]);

         Menu menu = new Menu(owner.fieldWeightsTable.getShell(), SWT.POP_UP);
         // Ties the lifetime of this newly created popup to the table, so it is disposed along
         // with it.
         owner.fieldWeightsTable.addDisposeListener(e1 -> menu.dispose());
         owner.fieldWeightsTable.setMenu(menu);

         if (!SwtUtils.isNullOrDisposed(menu)) {
            for (MenuItem mi : menu.getItems()) {
               mi.dispose();
            }
         }

         if (!isFirst) {
            // Example: with row 3 selected, Move up calls reorderFields(3, 2, DIRECTION_UP).
            AcceleratorWidget.addMenuItem("Move up", menu, e12 -> owner.reorderFields(owner.fieldWeightsTable.getSelectionIndex(), owner.fieldWeightsTable.getSelectionIndex() - 1, TextIndexOptions.DIRECTION_UP));
         }

         if (!isLast) {
            AcceleratorWidget.addMenuItem("Move down", menu, e13 -> owner.reorderFields(owner.fieldWeightsTable.getSelectionIndex(), owner.fieldWeightsTable.getSelectionIndex() + 1, TextIndexOptions.DIRECTION_DOWN));
         }        
      }
   }
}
