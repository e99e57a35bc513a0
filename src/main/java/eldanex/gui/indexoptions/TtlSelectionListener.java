/*
 * Handles the TTL checkbox of an IndexOptionsPanel. It enables the expire-after text only when the
 * box is checked and the model is editable, and moves focus there when checked. It then stores
 * getExpireAfter in the model and notifies the panel, on both check and uncheck.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listens for the TTL checkbox: the "expire after" field can be edited only while it is checked, and the
 * model's expiry follows (none when unchecked or not a number).
 */
class TtlSelectionListener extends SelectionAdapter {

   final IndexOptionsPanel panel;

   TtlSelectionListener(IndexOptionsPanel panel) {
      this.panel = panel;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      boolean checked = panel.ttlButton.getSelection();
      panel.expireAfterText.setEnabled(checked && !panel.getModel().isReadOnly());
      if (checked) {
         panel.expireAfterText.setFocus();
      }
      panel.model.setExpireAfterSeconds(panel.getExpireAfter());
      panel.notifyChanged();
   }
}
