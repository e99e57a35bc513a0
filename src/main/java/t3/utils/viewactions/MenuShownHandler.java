/*
 * Fills the menu each time it is about to appear by handing it to the owning panel's fillMenu,
 * rather than once in advance.
 */
package t3.utils.viewactions;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

class MenuShownHandler extends MenuAdapter {

  final Menu  menu;

  final OperationsPanel owner;

  MenuShownHandler(final OperationsPanel owner, final Menu menu) {
    this.owner = owner;
    this.menu = menu;
  }

  @Override
  public void menuShown(final MenuEvent e) {
    owner.fillMenu(menu);
  }
}
