/*
 * Refreshes the view options menu each time it is shown, so which items are enabled follows the
 * view currently on top.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

/**
 * Brings the view options menu up to date when it opens.
 */
class ViewMenuListener extends MenuAdapter {

  private final DocumentsViewHost host;

  ViewMenuListener(DocumentsViewHost host) {
    this.host = host;
  }

  @Override
  public void menuShown(MenuEvent e) {
    host.viewMenuController.update();
  }
}
