/*
 * A clickable sidebar entry with a hand cursor, a hover listener and a themed border that is
 * redrawn on every paint. The entry counts as active when its active flag is set or its supplier
 * returns true. That state chooses both the border flags and the background colour. setActive
 * stores the flag and recolours the entry at once. setBackground passes the colour on to the
 * direct children, so the whole entry changes colour together.
 */
package t3.eldanex.gui.sidebar;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import app.eldanex.gui.AppWindow;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeDefaults;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public abstract class SidebarItemBase extends Composite {
  /**
   * Each instance creates its own hand cursor; subclasses reuse it, as CollapseToggleBar does for
   * its toolbar.
   */
  protected final Cursor handCursor = new Cursor(SwtUtils.getDisplay(), SWT.CURSOR_HAND);
  protected boolean active;
  protected Supplier activeSupplier;

  public SidebarItemBase(Composite parent, Supplier activeSupplier, int style) {
    super(parent, style);

    this.activeSupplier = activeSupplier;

    GridLayout layout = GridLayoutBuilder.createPlain().margins(0, 1, 1, 1).build();
    setLayout(layout);

    setCursor(handCursor);

    // add tab hover behavior
    addMouseTrackListener(createMouseTrackListener());

    addPaintListener(
        e -> {
          // The first-item test applies only to entries placed directly in the window's sidebar
          // parent, and checks whether this entry is that parent's first child.
          boolean isFirstItem = (parent == AppWindow.getInstance().getLayout().getSidebarParent())
              && (parent.getChildren()[0] == this);
          // The supplier must yield a non-null Boolean, because the cast unboxes it.
          boolean isActive = active || (boolean) this.activeSupplier.get();
          // The flags passed are: active and not first; active; false; not active. For example, an
          // active first entry passes false, true, false, false.
          SwtUtils.drawBorder(
              e.gc,
              this,
              Theme.color("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
              isActive && !isFirstItem,
              isActive,
              false,
              !isActive);
        });
  }

  /**
   * Subclasses call this to give their own children the same hover behaviour.
   */
  protected MouseTrackAdapter createMouseTrackListener() {
    return new TabHoverListener(this);
  }

  @Override
  public void setBackground(Color color) {
    super.setBackground(color);

    // Only direct children are recoloured; grandchildren keep their own background.
    Control[] children = getChildren();
    for (Control child : children) {
      child.setBackground(color);
    }
  }

  public void setActive(boolean isActive) {
    this.active = isActive;
    updateBackground();
  }

  public void updateBackground() {
    // The primary theme background is used while active, falling back to the widget background
    // system colour; otherwise the default background is used.
    if (active || (boolean) activeSupplier.get()) {
      setBackground(Theme.color("primary-background",
          SwtUtils.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)));
    } else {
      setBackground(ThemeDefaults.defaultBackground());
    }
  }
}
