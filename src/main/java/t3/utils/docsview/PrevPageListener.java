/*
 * Button handler that delegates to the host's goToPreviousPage; stepping back from the first page
 * is left to the host.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the previous page of the results.
 */
class PrevPageListener extends SelectionAdapter {

  private final DocumentsViewHost host;

  PrevPageListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    host.goToPreviousPage();
  }
}
