/*
 * Button handler that delegates to the host's goToNextPage; any bounds check is left to the host.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the next page of the results.
 */
class NextPageListener extends SelectionAdapter {

  private final DocumentsViewHost host;

  NextPageListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.goToNextPage();
  }
}
