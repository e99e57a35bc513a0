/*
 * A borderless, resizable, semi-transparent black JFace window with no contents, used by
 * TipPopupBase as the dimming layer of a tip tour. It is built with zero width and height, and
 * whenever its shell gains focus it runs the action it was given.
 */
package t3.eldanex.gui.overlay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.utils.Platform;
import t3.utils.gui.theming.Theme2;

class FocusableOverlay extends OverlayWindowBase {
    final Runnable focusAction;

    public FocusableOverlay(Shell parentShell, Runnable focusAction) {
        super(parentShell, 0, 0);
        setShellStyle(SWT.NO_TRIM | SWT.RESIZE);
        this.focusAction = focusAction;
    }

    @Override
    protected void configureShell(Shell shell) {
        shell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
        // Opacity is 200 for dark themes on Windows, 240 for dark themes elsewhere and 175 for
        // light themes.
        shell.setAlpha(Theme2.INSTANCE.isDark() ? (Platform.isWindows() ? 200 : 240) : 175);
        shell.addFocusListener(new FocusGainedListener(this));
    }

    @Override
    protected Point getInitialSize() {
        return new Point(width, height);
    }

    protected Composite createBody(Composite parent) {
        return null;
    }

    @Override
    protected Control createContents(Composite parent) {
        return createBody(parent);
    }
    
}
