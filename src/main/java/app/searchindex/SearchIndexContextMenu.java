/*
 * Popup menu for the search index tree whose items are rebuilt from the tab's current state.
 * Refresh always appears, View details needs a selection, Add index needs a writable tab, and Drop
 * index needs both. The menu is created on the shell and disposed together with the tree.
 */
package app.searchindex;

import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;

import app.utils.gui.AcceleratorWidget;
import t3.utils.swt.SwtUtils;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutUtils;

/** Context menu of the search index tree, filled from the tab's selection state. */
final class SearchIndexContextMenu {
  private final SearchIndexTab indexNode;

  SearchIndexContextMenu(Tree tree, SearchIndexTab indexNode) {
    this.indexNode = indexNode;
    var menu = new Menu(tree.getShell(), SWT.POP_UP);
    // The menu belongs to the shell, so without this listener it would outlive the tree.
    tree.addDisposeListener(event -> menu.dispose());
    tree.setMenu(menu);
    menu.addMenuListener(new MenuShownListener(this, menu));
  }

  final void fillMenu(Menu menu) {
    // Old items are disposed first, so each rebuild starts from an empty menu instead of appending
    // to it.
    Stream.of(menu.getItems()).forEach(MenuItem::dispose);
    boolean readOnly = indexNode.isReadOnlyTab();
    addItem(menu, "Refresh", indexNode::refresh, ShortcutAction.INDEX_REFRESH);
    new MenuItem(menu, SWT.SEPARATOR);

    if (indexNode.hasSelection()) {
      addItem(menu, "View details", indexNode::viewSelectedIndex, null);
    }

    if (!readOnly) {
      addItem(menu, "Add index", indexNode::createIndex, null);
    }

    if (indexNode.hasSelection() && !readOnly) {
      addItem(menu, "Drop index", indexNode::dropSelectedIndex, ShortcutAction.INDEX_DROP);
    }
  }

  private void addItem(Menu menu, String text, Runnable action, ShortcutAction shortcut) {
    var item = AcceleratorWidget.create(text, menu, event -> action.run());
    // Accelerators are applied only when a shortcut is given and the created item has not been
    // disposed.
    if (shortcut != null && !SwtUtils.isDisposed(item))
      ShortcutUtils.applyAccelerator(item, shortcut);
  }

}
