/*
 * Opens a given menu as a drop-down under the editor's type button whenever that button is
 * selected.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;

/**
 * The type button of a value editor opens the type menu just below the button.
 */
class TypeButtonListener extends SelectionAdapter {

    final DataTypeEditor editor;
    final Menu menu;

    TypeButtonListener(DataTypeEditor editor, Menu menu) {
        this.editor = editor;
        this.menu = menu;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        Rectangle bounds = editor.typeButton.getBounds();
        // Takes the button's bottom-left corner (y plus height) and converts it to display
        // coordinates through the editor, so the menu's top edge sits at the button's lower edge.
        Point location = editor.toDisplay(bounds.x, bounds.y + bounds.height);
        menu.setLocation(location.x, location.y);
        menu.setVisible(true);
    }
}
