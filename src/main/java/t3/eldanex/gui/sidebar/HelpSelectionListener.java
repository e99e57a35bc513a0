/*
 * On selection, opens the license dialog for the AI helper feature, with the owning AI helper
 * pane's shell as the dialog's parent shell.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.gui.dialogs.license.LicenseDialog;
import t3.utils.gui.settings.tree.LicenseDialogFeature;

class HelpSelectionListener extends SelectionAdapter {

  final AiHelperPane owner;

  HelpSelectionListener(AiHelperPane owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    LicenseDialog.open(owner.getShell(), LicenseDialogFeature.AIHELPER);
  }
}
