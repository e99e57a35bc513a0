/*
 * Pairs a push tool item with a pop-up menu on the toolbar's shell. A click runs handleAction,
 * which places the menu below the button and shows it. When the menu opens, fillMenu throws away
 * the old entries and builds new ones from the supplier, and each entry's selection runs its
 * action. Disposing the tool item also disposes the menu.
 */
package t3.utils.viewactions;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.swt.SwtUtils;

/**
 * A toolbar button of the operations view that opens a menu of view actions (e.g. which columns or
 * operations to show). The menu is rebuilt from the supplier each time it opens, so checked
 * entries follow the current state.
 */
public class OperationsPanel {

    private final ToolItem item;
    private final Menu menu;
    private final Supplier<List<ViewAction>> actions;

    public OperationsPanel(ToolBar toolBar, String toolTip, Image image, Supplier<List<ViewAction>> actions) {
        this.actions = actions;
        item = new ToolItem(toolBar, SWT.PUSH);
        item.setToolTipText(toolTip);
        item.setImage(image);
        // The menu's parent is the shell, not the tool item, so the dispose listener below is what
        // ends it together with the button.
        menu = new Menu(toolBar.getShell(), SWT.POP_UP);
        menu.addMenuListener(new MenuShownHandler(this, menu));
        item.addSelectionListener(new ActionSelectionListener(this));
        item.addDisposeListener(e -> {
            if (!menu.isDisposed()) {
                menu.dispose();
            }
        });
    }

    public ToolItem getItem() {
        return item;
    }

    /** Opens the menu under the button. */
    void handleAction() {
        if (SwtUtils.isNullOrDisposed(item) || menu.isDisposed()) {
            return;
        }
        Rectangle bounds = item.getBounds();
        // Item bounds are relative to the toolbar, so the bottom-left corner is converted to
        // display coordinates; for example, bounds (40, 0, 24, 22) give toolbar point (40, 22).
        Point location = item.getParent().toDisplay(new Point(bounds.x, bounds.y + bounds.height));
        menu.setLocation(location.x, location.y);
        menu.setVisible(true);
    }

    /** Replaces the menu's entries with the current actions. */
    void fillMenu(Menu target) {
        for (MenuItem old : target.getItems()) {
            old.dispose();
        }
        List<ViewAction> current = actions.get();
        // A null list leaves the menu empty, and a null entry in the list becomes a separator.
        if (current == null) {
            return;
        }
        for (ViewAction action : current) {
            if (action == null) {
                new MenuItem(target, SWT.SEPARATOR);
                continue;
            }
            MenuItem entry = new MenuItem(target, action.checked ? SWT.CHECK : SWT.PUSH);
            entry.setText(action.name);
            entry.setSelection(action.checked);
            entry.addSelectionListener(new RunnableSelectionListener(this, action));
        }
    }
}
