/*
 * Selection listener that forwards each selection event to host.widget.execute(), using the host
 * fixed at construction.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExecuteSelectionListener extends SelectionAdapter {

  final ToolbarHost host;

  ExecuteSelectionListener(final ToolbarHost host) { this.host = host; }

  @Override
  public void widgetSelected(final SelectionEvent e) {
    host.widget.execute();
  }
}
