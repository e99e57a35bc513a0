/*
 * Reads the lock item's selection and pushes it to the host in order: the flag first, then the
 * read-only state, then resynchronising the item. After that it may show a notice and lays out the
 * toolbar again.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The read-only lock toggle: applies the new lock state to the view and its dependent items.
 * Unlocking a connection that is read-only by default shows the notice about it.
 */
class ReadOnlyToggleListener extends SelectionAdapter {

  private final DocumentsViewHost host;
  private final ToolBar toolBar;

  ReadOnlyToggleListener(DocumentsViewHost host, ToolBar toolBar) {
    this.host = host;
    this.toolBar = toolBar;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    boolean locked = host.readOnlyItem.getSelection();
    host.setReadOnly(locked);
    host.setReadOnlyState(new ReadOnlySettings(locked));
    host.syncReadOnlyItem();
    // The notice appears only on unlocking, and only when there is a connection whose
    // configuration has the read-only lock set.
    if (!locked && host.getConnection() != null && host.getConnection().getConfig().isReadOnlyLock()) {
      host.showReadOnlyDefaultNotice();
    }
    // The toolbar is laid out again so that changes to its items show.
    toolBar.layout(true);
  }
}
