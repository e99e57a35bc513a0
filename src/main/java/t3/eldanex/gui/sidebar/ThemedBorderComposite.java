/*
 * A plain composite that draws a themed border on each paint, with its flags taken from a
 * supplier, and that passes background colours on to its direct children. The supplier must return
 * a non-null Boolean, because the value is unboxed. When the supplier is active, all four border
 * flags are true; when it is not, only the third is true.
 */
package t3.eldanex.gui.sidebar;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.theming.Theme;
import t3.utils.swt.SwtUtils;

public class ThemedBorderComposite extends Composite {

  public ThemedBorderComposite(Composite parent, Supplier activeSupplier, int style) {
    super(parent, style);

    addPaintListener(
        e -> {
          boolean isActive = (boolean) activeSupplier.get();
          SwtUtils.drawBorder(
              e.gc,
              this,
              Theme.color("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
              isActive,
              isActive,
              true,
              isActive);
        });
  }

  @Override
  public void setBackground(Color color) {
    super.setBackground(color);

    Control[] children = getChildren();
    for (Control child : children) {
      child.setBackground(color);
    }
  }
}
