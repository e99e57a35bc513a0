/*
 * Keeps its own list of the items it inserts at the top of the menu. On each showing it disposes
 * and rebuilds them, so the labels follow the current selection.
 */
package t3.eldanex.gui.sqltab;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * Adds the SQL actions (run, explain, new query) on top of the SQL editor's context menu each
 * time it opens; the editor's own items (cut, copy, paste...) stay below them.
 */
class ContextMenuListener extends MenuAdapter {

    final SqlTab tab;
    final Menu menu;
    private final List<MenuItem> added = new ArrayList<>();

    ContextMenuListener(SqlTab tab, Menu menu) {
        this.tab = tab;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // Items from the previous showing are removed first; otherwise each opening would stack
        // another copy of the SQL actions.
        added.forEach(item -> {
            if (!item.isDisposed()) {
                item.dispose();
            }
        });
        added.clear();
        // The labels name what will be acted on, e.g. "Run selection" when text is selected, else
        // "Run statement at cursor".
        String target = tab.hasSelection() ? "selection" : "statement at cursor";
        add("Run " + target, IconKey.Run, tab::runQuery);
        add("Explain " + target, IconKey.Explain, tab::explainQuery);
        add("New query", IconKey.DocumentAdd, tab::newScript);
        // A separator is added only when editor items follow. With three added items and five in
        // the menu, it goes in at index 3. It is kept in the list so it is disposed next time too.
        if (menu.getItemCount() > added.size()) {
            added.add(new MenuItem(menu, SWT.SEPARATOR, added.size()));
        }
    }

    private void add(String text, IconKey icon, Runnable action) {
        // Inserting at the number of items added so far keeps the actions at the top, in the order
        // they are added.
        MenuItem item = new MenuItem(menu, SWT.PUSH, added.size());
        item.setText(text);
        item.setImage(IconRegistry.get(icon));
        item.addListener(SWT.Selection, event -> action.run());
        added.add(item);
    }
}
