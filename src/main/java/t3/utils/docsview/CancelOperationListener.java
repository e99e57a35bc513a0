/*
 * Selection handler for the cancel button: it asks appProxy to cancel the host's active request,
 * if there is one, and always ends the host's operation.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The status bar's cancel button: cancels the running request and ends the operation.
 */
class CancelOperationListener extends SelectionAdapter {

  private final DocumentsViewHost host;

  CancelOperationListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    if (host.getActiveRequest() != null) {
      host.appProxy.cancel(host.getActiveRequest());
    }
    host.onOperationFinished();
  }
}
