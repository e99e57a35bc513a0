package t3.utils.viewactions;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;

import t3.utils.operations.Operation;
import t3.utils.operations.view.OperationsTree;

/**
 * Copies expand and collapse events from the tree into Operation elements, so their expanded flag
 * matches the tree. Other element types are ignored.
 */
class TreeExpansionDispatcher implements ITreeViewerListener {
  final OperationsTree listener;

  TreeExpansionDispatcher(final OperationsTree listener) {
    this.listener = listener;
  }

  public void treeCollapsed(final TreeExpansionEvent treeExpansionEvent) {
    final Object element = treeExpansionEvent.getElement();
    if (element instanceof Operation) {
      ((Operation) element).setExpanded(false);
    }
  }

  public void treeExpanded(final TreeExpansionEvent treeExpansionEvent) {
    final Object element = treeExpansionEvent.getElement();
    if (element instanceof Operation) {
      ((Operation) element).setExpanded(true);
    }
  }
}
