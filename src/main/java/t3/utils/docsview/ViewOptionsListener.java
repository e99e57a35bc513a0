/*
 * Pops up the given options menu when the toolbar button is selected, anchored at the toolbar's
 * bottom-left corner.
 */
package t3.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;

/**
 * Opens the view options menu just below the options toolbar.
 */
class ViewOptionsListener extends SelectionAdapter {

  private final DocumentsViewHost host;
  private final Menu menu;

  ViewOptionsListener(DocumentsViewHost host, Menu menu) {
    this.host = host;
    this.menu = menu;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    Rectangle bounds = host.viewOptionsToolBar.getBounds();
    // getBounds gives coordinates relative to the toolbar's parent, while Menu.setLocation expects
    // display coordinates, so the corner is converted through toolbarComposite.
    Point location = host.toolbarComposite.toDisplay(new Point(bounds.x, bounds.y + bounds.height));
    menu.setLocation(location.x, location.y);
    menu.setVisible(true);
  }
}
