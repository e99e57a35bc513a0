/*
 * Builds a tool shell with a wrapping label in info colours and sizes it to the text, at most 480
 * pixels wide. It places the shell near the pointer within the monitor and shows it unless the
 * text is empty. The shell is disposed by dispose or when the control is disposed, and dispose may
 * be called more than once.
 */
package app.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A tooltip window shown at once below the mouse pointer over a control, with a text of several
 * lines; it stays until disposed or the control goes away.
 */
public class Tooltip {

    private final Shell shell;

    public Tooltip(Control control, String text) {
        Display display = control.getDisplay();
        shell = new Shell(control.getShell(), SWT.TOOL | SWT.ON_TOP | SWT.NO_FOCUS);
        FillLayout layout = new FillLayout();
        layout.marginWidth = 4;
        layout.marginHeight = 3;
        shell.setLayout(layout);
        shell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        Label label = new Label(shell, SWT.WRAP);
        label.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        label.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        label.setText(text == null ? "" : text);
        Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // The first pass measures the unwrapped width; the second measures the height at the
        // capped width so long text wraps, e.g. a 700 px line becomes 480 wide and taller.
        size.x = Math.min(size.x, 480);
        size = shell.computeSize(size.x, SWT.DEFAULT);
        Point cursor = display.getCursorLocation();
        Rectangle screen = control.getMonitor().getClientArea();
        // Clamps x so the shell stays on the monitor; a cursor at 1900 on a 1920-wide screen with
        // a 300-wide tip gives x 1620.
        int x = Math.max(screen.x, Math.min(cursor.x, screen.x + screen.width - size.x));
        int y = cursor.y + 20;
        // When there is no room below the pointer, the tip goes above it, 4 px clear.
        if (y + size.y > screen.y + screen.height) {
            y = cursor.y - size.y - 4;
        }
        shell.setBounds(x, y, size.x, size.y);
        control.addDisposeListener(e -> dispose());
        // An empty text still creates the shell and its dispose hook but keeps it hidden, so
        // isShowing is false.
        if (text != null && !text.isEmpty()) {
            shell.setVisible(true);
        }
    }

    public boolean isShowing() {
        return !shell.isDisposed() && shell.isVisible();
    }

    public void dispose() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }
}
