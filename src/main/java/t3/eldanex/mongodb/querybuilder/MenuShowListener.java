/*
 * Menu listener that syncs the type menu with the editor's current FieldType each time the menu
 * opens, so the ticks follow type changes made elsewhere.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.document.FieldType;

/**
 * Before the type menu shows, ticks the current type and names the clear item after it.
 */
class MenuShowListener extends MenuAdapter {

    final DataTypeEditor editor;
    final Menu menu;
    final MenuItem clearItem;

    MenuShowListener(DataTypeEditor editor, Menu menu, MenuItem clearItem) {
        this.editor = editor;
        this.menu = menu;
        this.clearItem = clearItem;
    }

    @Override
    public void menuShown(MenuEvent e) {
        FieldType current = editor.getValueHolder().getFieldType();
        for (MenuItem item : menu.getItems()) {
            // Only check-style items are touched. An item is ticked when its text equals the
            // type's toString, so item texts must match those strings exactly.
            if ((item.getStyle() & org.eclipse.swt.SWT.CHECK) != 0) {
                item.setSelection(item.getText().equals(current.toString()));
            }
        }
        clearItem.setText("Reset " + current + " value");
    }
}
