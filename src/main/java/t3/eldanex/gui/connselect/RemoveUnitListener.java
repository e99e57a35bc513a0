/*
 * Runs the owning item's removeSelectedUnits when the context menu's remove entry is chosen,
 * reaching the owner through the menu listener.
 */
package t3.eldanex.gui.connselect;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveUnitListener extends SelectionAdapter {
    final UnitContextMenuListener menu;

    RemoveUnitListener(UnitContextMenuListener menu) {
        this.menu = menu;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        menu.owner.removeSelectedUnits();
    }
}
