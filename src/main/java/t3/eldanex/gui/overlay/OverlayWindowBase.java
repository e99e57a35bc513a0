/*
 * A JFace window base for overlay shells that stores a fixed width, a mutable height and a theme
 * background color. Its move and resize helpers act on the underlying shell and silently return
 * when the shell has not been created yet or is disposed, so calls made before open() are dropped.
 */
package t3.eldanex.gui.overlay;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.SwtUtils;
import t3.utils.gui.theming.Theme;

public abstract class OverlayWindowBase extends Window {
    protected final int width;
    protected int height;
    /**
     * Read at construction, so instances must be created on the UI thread: Display.getCurrent() is
     * null on other threads.
     */
    protected Color backgroundColor = Theme.getColor("primary-background", Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

    protected OverlayWindowBase(Shell parentShell, int width, int height) {
        super(parentShell);
        this.width = width;
        this.height = height;
    }

    public void setBounds(Rectangle r) {
        Shell s = getShell();

        if (SwtUtils.isNullOrDisposed(s)) return;
        s.setLocation(r.x, r.y);
        s.setSize(r.width, r.height);
    }

    public void setBounds(int x, int y, int w, int h) {
        Shell s = getShell();

        if (SwtUtils.isNullOrDisposed(s)) return;
        s.setLocation(x, y);
        s.setSize(w, h);
    }


    public void setLocation(int x, int y) {
        Shell s = getShell();

        if (SwtUtils.isNullOrDisposed(s)) return;
        s.setLocation(x, y);
    }

    public void setLocation(Point point) {
        Shell s = getShell();

        if (SwtUtils.isNullOrDisposed(s)) return;
        s.setLocation(point.x, point.y);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
