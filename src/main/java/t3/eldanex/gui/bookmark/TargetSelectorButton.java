/*
 * Shows a query target as a clickable line and, unless it is read-only, lets the user change it by
 * clicking or by dropping collections onto it. The constructor passes the choose action and the
 * drop handler to the ClickableOwner base only when the line is editable. It then trims the
 * margins for a compact line and sets the tooltip. When a menu is asked for, it builds one, has
 * the controller add its item, and puts it on the line and on every child.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import app.eldanex.gui.ClickableOwner;
import app.eldanex.gui.CopyMenuHelper;

/**
 * The target line of a query dialog: shows the chosen connection, database and collection, opens
 * the target dialog when clicked, takes collections dropped from the connection tree and, when
 * asked for, has a context menu to remove the target.
 */
class TargetSelectorButton extends ClickableOwner {

    /**
     * @param tooltip  the tooltip of the line, or null
     * @param readOnly true when the target cannot be changed (the line only shows it)
     * @param compact  true for a line without margins
     * @param withMenu true for the context menu with the controller's remove item
     */
    TargetSelectorButton(QueryTargetController controller, Composite parent, CopyMenuHelper mode,
            Supplier<StyledString> describe, Runnable choose, Object icon, String tooltip, Object descriptor,
            Consumer<List> onDrop, boolean readOnly, boolean compact, boolean withMenu) {
        // In read-only mode null is passed in place of both choose and onDrop, so the base class
        // gets no click action and no drop handler.
        super(parent, mode, describe, readOnly ? null : choose, readOnly ? null : onDrop);
        // Margins are zeroed only when the base class laid the line out with a GridLayout; with
        // any other layout, compact has no effect.
        if (compact && getLayout() instanceof org.eclipse.swt.layout.GridLayout layout) {
            layout.marginWidth = 0;
            layout.marginHeight = 0;
        }
        if (tooltip != null) {
            setToolTipText(tooltip);
        }
        // A read-only line never gets a menu, even when withMenu is true, because removing the
        // target is a change.
        if (withMenu && !readOnly) {
            Menu menu = new Menu(this);
            controller.addMenuItem(menu);
            setMenu(menu);
            // The same Menu goes on every child as well, so a right-click on a label inside the
            // line opens it too.
            for (var child : getChildren()) {
                child.setMenu(menu);
            }
        }
    }
}
