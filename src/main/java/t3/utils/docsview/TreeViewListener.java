/*
 * Translates tree viewer events into calls on the DocumentsViewHost. Expand and collapse events
 * are dispatched by node kind to the matching onNodeExpanded or onNodeCollapsed overload.
 * Selection changes go to onSelectionChanged, and double clicks either toggle a container node or
 * start an edit.
 */
package t3.utils.docsview;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;

import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.ObjectField;

/**
 * Passes the tree view's expansion, selection and double-click events on to its documents view.
 */
public class TreeViewListener implements ITreeViewerListener, ISelectionChangedListener, IDoubleClickListener {

  private final DocumentsViewHost host;

  public TreeViewListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void treeExpanded(TreeExpansionEvent event) {
    TreeViewer viewer = (TreeViewer) event.getTreeViewer();
    Object element = event.getElement();
    // Only document, object and array nodes are passed on; any other element, such as a plain
    // value, is ignored.
    if (element instanceof DocumentField document) {
      host.onNodeExpanded(document, viewer);
    } else if (element instanceof ObjectField object) {
      host.onNodeExpanded(object, viewer);
    } else if (element instanceof ArrayField array) {
      host.onNodeExpanded(array, viewer);
    }
  }

  @Override
  public void treeCollapsed(TreeExpansionEvent event) {
    TreeViewer viewer = (TreeViewer) event.getTreeViewer();
    Object element = event.getElement();
    if (element instanceof DocumentField document) {
      host.onNodeCollapsed(document, viewer);
    } else if (element instanceof ObjectField object) {
      host.onNodeCollapsed(object, viewer);
    } else if (element instanceof ArrayField array) {
      host.onNodeCollapsed(array, viewer);
    }
  }

  @Override
  public void selectionChanged(SelectionChangedEvent event) {
    host.onSelectionChanged();
  }

  /**
   * A double click on a value edits it; on an object or array it toggles the node, which the tree
   * does itself.
   */
  @Override
  public void doubleClick(DoubleClickEvent event) {
    // Uses the first selected element; an empty selection gives null, which falls through both
    // branches and does nothing.
    Object element = ((org.eclipse.jface.viewers.IStructuredSelection) event.getSelection()).getFirstElement();
    // Object and array nodes flip their expanded state and never start an edit, even when the view
    // is writable.
    if (element instanceof ObjectField || element instanceof ArrayField) {
      TreeViewer viewer = (TreeViewer) event.getViewer();
      viewer.setExpandedState(element, !viewer.getExpandedState(element));
      return;
    }
    // Any other non-null element is edited only when the view is not read-only.
    if (element != null && !host.isReadOnly()) {
      host.editSelected();
    }
  }
}
