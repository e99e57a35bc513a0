/*
 * Wraps one SWT push item so a menu can be filled with chained calls that end in action, which
 * attaches the handler and returns the item.
 */
package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutUtils;

/**
 * Adds one push item to a menu: text, image, shortcut, enabled state, and the action that runs
 * when it is chosen. The item is added to the menu when the builder is created.
 */
final class MenuItemBuilder {

  private final MenuItem item;

  private MenuItemBuilder(Menu menu) {
    // The item is created and appended here, so menu order follows the order of create calls, and
    // an unfinished builder still leaves an item in the menu.
    this.item = new MenuItem(menu, SWT.PUSH);
  }

  static MenuItemBuilder create(Menu menu) {
    return new MenuItemBuilder(menu);
  }

  MenuItemBuilder text(String text) {
    item.setText(text);
    return this;
  }

  MenuItemBuilder image(Image image) {
    item.setImage(image);
    return this;
  }

  MenuItemBuilder enabled(boolean enabled) {
    item.setEnabled(enabled);
    return this;
  }

  /** Shows the shortcut's key next to the text. */
  MenuItemBuilder shortcut(ShortcutAction action) {
    ShortcutUtils.applyAccelerator(item, action);
    return this;
  }

  /** Makes the item the menu's default item, which platforms draw in bold. */
  MenuItemBuilder bold() {
    // A menu has a single default item, so a later bold call in the same menu moves the bold to
    // that later item.
    item.getParent().setDefaultItem(item);
    return this;
  }

  /** Sets the action and returns the finished item. */
  MenuItem action(Runnable action) {
    // Each call adds another listener; the SWT event is ignored and the runnable runs on the
    // thread that dispatches the selection.
    item.addListener(SWT.Selection, e -> action.run());
    return item;
  }
}
