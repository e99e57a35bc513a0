/*
 * Builds the view options menu items and keeps their enabled state in step with the view on top.
 * populate creates the items, each running a host action when selected, and then calls update.
 * update enables the tree-only and table-only items and the filter item from host queries.
 */
package t3.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The view options menu of a documents view: expanding the tree, showing or hiding embedded
 * table columns, restoring the default columns and the filter bar. Items that do not apply to
 * the view on top are disabled.
 */
class ViewOptionsMenu {

  private final DocumentsViewHost host;
  private MenuItem expandAll;
  private MenuItem showEmbedded;
  private MenuItem hideEmbedded;
  private MenuItem restoreColumns;
  private MenuItem filter;

  ViewOptionsMenu(DocumentsViewHost host) {
    this.host = host;
  }

  void populate(Menu menu) {
    expandAll = item(menu, "Expand All Documents", host::expandAll);
    new MenuItem(menu, SWT.SEPARATOR);
    showEmbedded = item(menu, "Show All Embedded Fields", host::expandAllColumns);
    hideEmbedded = item(menu, "Hide All Embedded Fields", host::collapseAllColumns);
    restoreColumns = item(menu, "Restore Default Columns", host::resetColumns);
    new MenuItem(menu, SWT.SEPARATOR);
    // This item only ever shows the filter; it passes true and never toggles it back.
    filter = item(menu, "Show Filter", () -> host.toggleFilter(true));
    update();
  }

  private static MenuItem item(Menu menu, String text, Runnable action) {
    MenuItem item = new MenuItem(menu, SWT.PUSH);
    item.setText(text);
    item.addListener(SWT.Selection, e -> action.run());
    return item;
  }

  /** Enables the items that apply to the view on top. */
  void update() {
    // Before populate has run, or once the menu is disposed, there is nothing to update; checking
    // expandAll alone is enough because all items are created together.
    if (expandAll == null || expandAll.isDisposed()) {
      return;
    }
    boolean tree = host.isTreeView();
    boolean table = host.isTableView();
    expandAll.setEnabled(tree);
    showEmbedded.setEnabled(table);
    hideEmbedded.setEnabled(table);
    restoreColumns.setEnabled(table);
    filter.setEnabled(host.canFilter());
  }
}
