/*
 * Menu listener that, each time the output's context menu opens, disposes the items it added on
 * the previous opening and appends fresh ones. It adds a separator only when the menu already has
 * items, then a clear entry, a word wrap check item tied to the output view, and an entry for the
 * line limit.
 */
package t3.eldanex.gui.intellishell;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Adds the raw shell output's own entries to its context menu each time it opens: clear, word
 * wrap and the output line limit.
 */
class OutputMenuListener extends MenuAdapter {

    final IntelliShellPanel panel;
    final Menu menu;
    /**
     * Items created on the last opening, tracked so they can be disposed before the menu is filled
     * again and entries don't pile up.
     */
    private final List<MenuItem> added = new ArrayList<>();

    OutputMenuListener(IntelliShellPanel panel, Menu menu) {
        this.panel = panel;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // An item may already have been disposed along with the menu, so each one is checked
        // first.
        added.forEach(item -> {
            if (!item.isDisposed()) {
                item.dispose();
            }
        });
        added.clear();
        ShellOutputView view = panel.getOutputView();
        if (menu.getItemCount() > 0) {
            added.add(new MenuItem(menu, SWT.SEPARATOR));
        }
        MenuItem clear = new MenuItem(menu, SWT.PUSH);
        clear.setText("Clear raw shell output");
        clear.addSelectionListener(new ClearShellListener(panel.noticeHost));
        added.add(clear);

        MenuItem wrap = new MenuItem(menu, SWT.CHECK);
        wrap.setText("Word wrap");
        // The check state is read from the view on every opening, so it reflects wrap changes made
        // elsewhere.
        wrap.setSelection(view.isWordWrap());
        wrap.addListener(SWT.Selection, ev -> view.setWordWrap(wrap.getSelection()));
        added.add(wrap);

        MenuItem limit = new MenuItem(menu, SWT.PUSH);
        limit.setText("Limit output lines...");
        limit.addSelectionListener(new OutputLimitListener(view, view));
        added.add(limit);
    }
}
