/*
 * On selection, asks the header to reload its view and then opens a drop-down menu just below the
 * view options toolbar.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;

class ViewMenuListener extends SelectionAdapter {
  final Menu               menu;

  final DocsViewHeader    owner;

  ViewMenuListener(final DocsViewHeader owner, final Menu menu) {
    this.owner = owner;
    this.menu = menu;
  }

  @Override
  public void widgetSelected(final SelectionEvent event) {
    this.owner.reloadView();
    final Rectangle bounds = this.owner.viewOptionsToolBar.getBounds();
    // The toolbar's bottom-left corner is converted through toolbarComposite to display
    // coordinates, which Menu.setLocation expects; for example, bounds (10, 5, 40, 20) give (10,
    // 25) before conversion.
    final Point point1 = new Point(bounds.x, bounds.y + bounds.height);
    final Point point2 = this.owner.toolbarComposite.toDisplay(point1);
    this.menu.setLocation(point2.x, point2.y);
    this.menu.setVisible(true);
  }
}
