/*
 * Feeds a tree viewer a flat list: the input must be a List whose items become the top-level
 * elements, and no element has children or a parent.
 */
package t3.eldanex.gui.connselect;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

class ConnectionTreeContentProvider implements ITreeContentProvider {

  ConnectionTreeContentProvider(HistoryItem item) {
    this.owner = item;
  }

  final HistoryItem owner;

  @Override
  public Object[] getElements(Object inputElement) {
    // Any input that is not a List makes this cast throw ClassCastException.
    return ((List<Object>) inputElement).toArray();
  }

  @Override
  public Object[] getChildren(Object parentElement) {
    return new Object[] {};
  }

  @Override
  public Object getParent(Object element) {
    return null;
  }

  @Override
  public boolean hasChildren(Object element) {
    return false;
  }

}
