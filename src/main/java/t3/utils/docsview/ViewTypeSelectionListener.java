/*
 * Reacts to a change in the view type combo by telling the host first and then showing the chosen
 * view.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.docsview.DocsViewType;

/**
 * Switches to the view picked in the view type combo and makes it the default view.
 */
class ViewTypeSelectionListener extends SelectionAdapter {

  private final DocumentsViewHost host;

  ViewTypeSelectionListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    DocsViewType type = host.getSelectedViewType();
    host.onViewTypeChanged(type);
    // TREE and any unlisted type take the default branch and show the tree view.
    switch (type) {
      case TABLE -> host.showTableView(true);
      case JSON -> host.showJsonView(true);
      default -> host.showTreeView(true);
    }
  }
}
