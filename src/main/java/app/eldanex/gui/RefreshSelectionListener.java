/*
 * Selection listener that forwards each selection event to host.widget.refresh(), using the grid
 * toolbar host fixed at construction.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter {

  final GridToolbarHost host;

  RefreshSelectionListener(final GridToolbarHost host) { this.host = host; }

  @Override
  public void widgetSelected(final SelectionEvent e) {
    host.widget.refresh();
  }
}
