/*
 * Delegates a toolbar click to the host's toggleFilter with false, so all logic of the filter bar
 * stays in the host.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Find Value" toolbar item: shows the filter bar of the tree or table view.
 */
class FindItemListener extends SelectionAdapter {

  private final DocumentsViewHost host;

  FindItemListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.toggleFilter(false);
  }
}
