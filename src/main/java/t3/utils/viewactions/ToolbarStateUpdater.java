/*
 * Operation listener that keeps four toolbar items in step with operations. Activation enables
 * only the tree item, updateToolItems disables all four, and refresh and deactivation change
 * nothing.
 */
package t3.utils.viewactions;

import org.eclipse.swt.widgets.ToolItem;

import t3.utils.operations.Operation;
import t3.utils.operations.OperationListener;
import t3.utils.swt.SwtUtils;

class ToolbarStateUpdater implements OperationListener {
  final ToolItem treeToolItem;

  final ToolItem filterToolItem;

  final ToolItem queryToolItem;

  final ToolItem actionsToolItem;

  final TreeSectionBuilder owner;

  ToolbarStateUpdater(final TreeSectionBuilder owner,
      final ToolItem toolItem, final ToolItem toolItem2,
      final ToolItem toolItem3, final ToolItem toolItem4) {
    this.owner = owner;
    treeToolItem = toolItem;
    filterToolItem = toolItem2;
    queryToolItem = toolItem3;
    actionsToolItem = toolItem4;
  }

  @Override
  public void onActivated(final Operation operation) {
    // Enables the tree item on every activation, whichever operation it is, unless that item is
    // disposed.
    if (!SwtUtils.isDisposed(treeToolItem)) {
      treeToolItem.setEnabled(true);
    }
  }

  @Override
  public void onRefresh(final Operation operation) {}

  @Override
  public void onDeactivated(final Operation operation) {}

  @Override
  public void updateToolItems() {
    // The four items are gated together: if any one of them is disposed, none is disabled.
    if (!SwtUtils.isAnyDisposed(filterToolItem, treeToolItem, queryToolItem, actionsToolItem)) {
      filterToolItem.setEnabled(false);
      treeToolItem.setEnabled(false);
      queryToolItem.setEnabled(false);
      actionsToolItem.setEnabled(false);
    }
  }
}
