/*
 * Button handler that goes to result offset 0 while keeping the host's current page size.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the first page of the results.
 */
class FirstPageListener extends SelectionAdapter {

  private final DocumentsViewHost host;

  FirstPageListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.goToPage(0, host.pageSize);
  }
}
