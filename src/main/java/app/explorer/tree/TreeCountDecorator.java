/*
 * Custom-draw helper for an SWT tree. install creates one instance per tree and hooks MeasureItem
 * to widen each row and PaintItem to draw an icon and a number after the text. Both listeners read
 * the count from the item's data and do nothing when it is zero or less. The two colors it
 * allocates last as long as the tree.
 */
package app.explorer.tree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import t3.domain.ItemCount;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.ThemeManager;

// Draws an icon and a count after the text of tree items whose data carries a count.
final class TreeCountDecorator {

  private static final int TEXT_PADDING = 6;
  private static final int ICON_SPACING = 2;

  private final Tree tree;
  private final Color countColor;
  private final Color darkThemeCountColor;

  private TreeCountDecorator(Tree tree) {
    this.tree = tree;
    this.countColor = new Color(tree.getDisplay(), 58, 104, 148);
    this.darkThemeCountColor = new Color(tree.getDisplay(), 159, 202, 235);
  }

  static void install(Tree tree) {
    var decorator = new TreeCountDecorator(tree);
    // SWT colors hold native resources, so both are released when the tree is disposed.
    tree.addDisposeListener(event -> decorator.dispose());
    tree.addListener(SWT.MeasureItem, decorator::measure);
    tree.addListener(SWT.PaintItem, decorator::paint);
  }

  private void dispose() {
    countColor.dispose();
    darkThemeCountColor.dispose();
  }

  private void measure(Event event) {
    int total = countOf(event.item);
    if (total <= 0) return;
    // Width grows by padding, icon width, spacing and number width: with a 16-pixel icon and a
    // 14-pixel number that is 6 + 16 + 2 + 14 = 38 pixels.
    event.width += countWidth(event.gc, total);
  }

  private void paint(Event event) {
    int total = countOf(event.item);
    if (total <= 0) return;
    drawCount(event, total);
  }

  private void drawCount(Event event, int total) {
    TreeItem item = (TreeItem) event.item;
    GC gc = event.gc;
    Rectangle textBounds = item.getTextBounds(event.index);
    Point textExtent = gc.textExtent(item.getText(event.index));
    // The count starts just after the measured text: text at x 20 that is 50 pixels wide gives a
    // startX of 76.
    int startX = textBounds.x + textExtent.x + TEXT_PADDING;

    boolean selected = (event.detail & SWT.SELECTED) != 0;
    // The highlight styling applies only to a selected row while the tree has focus; an unfocused
    // selection keeps the normal colors.
    boolean highlighted = selected && tree.isFocusControl();

    Image icon = IconRegistry.getImage(
        highlighted ? IconKey.GitPullHighlightColor : IconKey.GitPullColor);
    if (icon != null) {
      Rectangle iconBounds = icon.getBounds();
      // Vertically centred: a 20-pixel row with a 16-pixel icon puts the icon 2 pixels below the
      // top of the text.
      gc.drawImage(icon, startX, textBounds.y + (textBounds.height - iconBounds.height) / 2);
      startX += iconBounds.width + ICON_SPACING;
    }

    String text = String.valueOf(total);
    Color oldForeground = gc.getForeground();
    Font oldFont = gc.getFont();
    // The tree font is set so the number matches what countWidth measured. The old foreground and
    // font are restored afterwards so later drawing on this GC is unaffected.
    gc.setFont(tree.getFont());
    Point countExtent = gc.textExtent(text);
    int y = textBounds.y + (textBounds.height - countExtent.y) / 2;
    gc.setForeground(
        highlighted
            ? tree.getDisplay().getSystemColor(SWT.COLOR_WHITE)
            : ThemeManager.INSTANCE.isDarkTheme() ? darkThemeCountColor : countColor);
    // Transparent drawing keeps the row's selection or background fill visible behind the number.
    gc.drawText(text, startX, y, true);
    gc.setForeground(oldForeground);
    gc.setFont(oldFont);
  }

  private int countWidth(GC gc, int total) {
    int width = TEXT_PADDING;
    Image icon = IconRegistry.getImage(IconKey.GitPullColor);
    if (icon != null) {
      width += icon.getBounds().width + ICON_SPACING;
    }
    Font oldFont = gc.getFont();
    gc.setFont(tree.getFont());
    width += gc.textExtent(String.valueOf(total)).x;
    gc.setFont(oldFont);
    return width;
  }

  private static int countOf(Widget widget) {
    // Any item whose data is not an ItemCount counts as zero and is left undecorated.
    if (widget instanceof TreeItem item && item.getData() instanceof ItemCount itemCount) {
      return itemCount.getCount();
    }
    return 0;
  }
}
