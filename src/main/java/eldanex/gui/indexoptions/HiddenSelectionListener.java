/*
 * Copies the Hidden checkbox state into the panel's definition model, then asks the panel to
 * announce the change, which it skips while still initializing.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class HiddenSelectionListener extends SelectionAdapter {
   final IndexOptionsPanel panel;

   HiddenSelectionListener(IndexOptionsPanel panel) {
      this.panel = panel;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      panel.model.setHidden(panel.hiddenButton.getSelection());
      panel.notifyChanged();
   }
}
