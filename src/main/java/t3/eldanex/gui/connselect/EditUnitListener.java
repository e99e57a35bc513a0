/*
 * Runs the owning item's editSelectedUnits when the context menu's edit entry is chosen, reaching
 * the owner through the menu listener.
 */
package t3.eldanex.gui.connselect;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EditUnitListener extends SelectionAdapter {
  final UnitContextMenuListener menu;

  EditUnitListener(UnitContextMenuListener menu) {
    this.menu = menu;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    menu.owner.editSelectedUnits();
  }
}
