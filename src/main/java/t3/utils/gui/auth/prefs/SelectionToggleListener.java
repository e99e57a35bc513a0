/*
 * Each selection of the panel's useProxyButton enables or disables the panel's proxy fields to
 * match whether that button is now selected.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionToggleListener extends SelectionAdapter {
   final ProxySettingsPanel owner;

   SelectionToggleListener(ProxySettingsPanel panel) {
      this.owner = panel;
   }

   @Override
   public void widgetSelected(SelectionEvent e) {
      this.owner.setProxyFieldsEnabled(this.owner.useProxyButton.getSelection());
   }
}
