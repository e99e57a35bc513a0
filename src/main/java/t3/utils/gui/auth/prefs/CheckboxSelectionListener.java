/*
 * Each selection of the page's enableHistoryButton enables or disables the page's history options
 * to match whether that checkbox is now checked.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CheckboxSelectionListener extends SelectionAdapter {
   final CollectionHistoryPage page;

   CheckboxSelectionListener(CollectionHistoryPage b) {
      this.page = b;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      this.page.setHistoryOptionsEnabled(this.page.enableHistoryButton.getSelection());
   }
}
