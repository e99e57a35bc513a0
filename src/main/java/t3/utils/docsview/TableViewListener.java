/*
 * Forwards table viewer events to the DocumentsViewHost: every selection change reaches
 * onSelectionChanged, and a double click starts editSelected.
 */
package t3.utils.docsview;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Passes the table view's selection and double-click events on to its documents view.
 */
public class TableViewListener implements ISelectionChangedListener, IDoubleClickListener {

  private final DocumentsViewHost host;

  public TableViewListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void selectionChanged(SelectionChangedEvent event) {
    host.onSelectionChanged();
  }

  /** A double click on a cell edits its value (or adds the missing field). */
  @Override
  public void doubleClick(DoubleClickEvent event) {
    // In read-only mode a double click does nothing, so no edit can start from the table.
    if (!host.isReadOnly()) {
      host.editSelected();
    }
  }
}
