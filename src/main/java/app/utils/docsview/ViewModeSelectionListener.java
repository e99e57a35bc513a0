/*
 * On a view-mode selection, reloads the host view, reports the newly selected type, then activates
 * the matching tree, table or JSON view. Any other type gets only the reload and the notification.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ViewModeSelectionListener extends SelectionAdapter {


  final CollectionView owner;

  ViewModeSelectionListener(CollectionView owner) {
    this.owner = owner;
  }


  @Override
  public void widgetSelected(SelectionEvent event) {
    owner.reloadView();
    DocsViewType viewType = owner.getSelectedView();
    owner.onViewTypeChanged(viewType);
    switch (viewType) {
      case TREE:
        owner.activateTreeView();
        break;
      case TABLE:
        owner.activateTableView();
        break;
      case JSON:
        owner.activateJsonView();
        break;
      default:
        break;
    }
  }
}
