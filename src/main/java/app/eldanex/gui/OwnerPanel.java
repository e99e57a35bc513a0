/*
 * Builds and shows a tooltip window as soon as it is constructed: a borderless, focusless,
 * always-on-top tool shell holding one wrapping label in the system info colours. Its width is
 * capped at a scaled limit and its position is clamped to the monitor under the mouse. The caller
 * keeps the instance and calls dispose to hide it.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.SwtUtils;

/**
 * The global toolbar's tooltip: a small borderless window under the mouse with the button's
 * description; for a button the edition lacks, the text is greyed and says which edition has it.
 */
class OwnerPanel {

    private static final int OFFSET = 20;

    private final Shell shell;

    OwnerPanel(Point location, Shell parent, String text, boolean disabled) {
        shell = new Shell(parent, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
        shell.setLayout(new FillLayout());
        Display display = shell.getDisplay();
        shell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));

        LayoutComposite content = new LayoutComposite(this, shell, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 6;
        layout.marginHeight = 4;
        content.setLayout(layout);
        content.setBackground(shell.getBackground());

        Label label = new Label(content, SWT.WRAP);
        label.setText(text);
        label.setBackground(shell.getBackground());
        label.setForeground(display.getSystemColor(disabled ? SWT.COLOR_DARK_GRAY : SWT.COLOR_INFO_FOREGROUND));

        // Sizing takes two passes: first the natural width, then the height recomputed at the
        // capped width so the wrapped label grows downward; e.g. text 600 pixels wide at 100%
        // scale wraps at 360.
        Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        int width = Math.min(size.x, SwtUtils.scaleX(360));
        size = shell.computeSize(width, SWT.DEFAULT);
        shell.setSize(size);
        shell.setLocation(fit(display, location, size));
        shell.setVisible(true);
    }

    /** Below and right of the mouse, kept inside the monitor under it. */
    private static Point fit(Display display, Point location, Point size) {
        int x = location.x;
        int y = location.y + OFFSET;
        Rectangle area = display.getClientArea();
        for (var monitor : display.getMonitors()) {
            // Picks the monitor whose bounds contain the mouse; when none do, the display's whole
            // client area is used.
            if (monitor.getBounds().contains(location)) {
                area = monitor.getClientArea();
            }
        }
        // Clamps x so the right edge stays inside the area and the left edge never moves past the
        // area's left side.
        x = Math.max(area.x, Math.min(x, area.x + area.width - size.x));
        if (y + size.y > area.y + area.height) {
            // When the tooltip would run off the bottom, it is placed above the mouse with a
            // 4-pixel gap instead.
            y = location.y - size.y - 4;
        }
        return new Point(x, y);
    }

    void dispose() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }
}
