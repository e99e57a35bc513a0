/*
 * Handler for the add-all button. When the owning FieldChooserDialog has a field source, it pops
 * up a two-item menu under the button. One item calls addFieldsFromSource(false) for top-level
 * fields and the other calls addAllFields. The menu is positioned in screen coordinates taken from
 * the button's bounds.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Opens a menu below the "&gt;&gt;" button to add either the top-level fields or all fields
 * (nested ones too) of the source to the chosen list.
 */
class AddAllAction extends SelectionAdapter {

    final FieldChooserDialog owner;
    final Composite buttonParent;
    final Button button;

    AddAllAction(final FieldChooserDialog owner, final Composite buttonParent, final Button button) {
        this.owner = owner;
        this.buttonParent = buttonParent;
        this.button = button;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // With no source there is nothing to add, so no menu is shown.
        if (owner.fieldSource == null) {
            return;
        }
        Menu menu = new Menu(buttonParent.getShell(), SWT.POP_UP);
        MenuItem topLevel = new MenuItem(menu, SWT.PUSH);
        topLevel.setText("Add top-level fields");
        // The false argument selects the top-level variant; the other item calls the separate
        // addAllFields method.
        topLevel.addListener(SWT.Selection, event -> owner.addFieldsFromSource(false));
        MenuItem all = new MenuItem(menu, SWT.PUSH);
        all.setText("Add all fields, including nested fields");
        all.addListener(SWT.Selection, event -> owner.addAllFields());

        Rectangle bounds = button.getBounds();
        // The button's bounds are relative to buttonParent; toDisplay turns them into screen
        // coordinates. Example: bounds (10, 40) with height 25 give the point (10, 65) in the
        // parent, which is the button's lower-left corner.
        Point location = buttonParent.toDisplay(bounds.x, bounds.y + bounds.height);
        menu.setLocation(location);
        // Making the pop-up visible shows it at that point; the menu items run their actions when
        // chosen.
        menu.setVisible(true);
    }
}
