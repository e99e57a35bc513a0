/*
 * Menu listener that reruns the host's selection handling each time the JSON view's context menu
 * appears, so the status shows the current selection.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

/**
 * Updates the status of the documents view when the JSON view's context menu opens, so the
 * selection count matches what the menu acts on.
 */
class JsonViewMenuListener extends MenuAdapter {

  private final DocumentsViewHost host;

  JsonViewMenuListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void menuShown(MenuEvent e) {
    host.onSelectionChanged();
  }
}
