/*
 * Gives the document windows their shared behaviour: a modeless trimmed shell whose open call
 * returns at once, a title read from the title field when the shell is configured, onClose run by
 * the shell's dispose listener, and a fixed distance to the parent kept by moveWithParent.
 */
package t3.utils.json;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * A non-modal window opened for one document (the JSON viewer and editor): it runs onClose when it
 * closes and follows its parent window when that moves.
 */
public abstract class FollowingWindow extends Window {

    private final Runnable onClose;
    protected String title;
    private Point offset;

    /** @param onClose runs when the window closes */
    protected FollowingWindow(Shell parent, String title, Runnable onClose) {
        super(parent);
        this.title = title;
        this.onClose = onClose;
        setShellStyle(SWT.SHELL_TRIM | SWT.MODELESS);
        setBlockOnOpen(false);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
        shell.addDisposeListener(e -> onClose.run());
    }

    /** Moves the window along with its parent, keeping its distance to it. */
    public void moveWithParent(Shell parent) {
        Shell shell = getShell();
        if (shell == null || shell.isDisposed() || parent == null || parent.isDisposed()) {
            return;
        }
        Point parentLocation = parent.getLocation();
        // The first call after opening only records the offset and does not move anything. For
        // example, a parent at (100,100) and a window at (300,150) give (200,50); a later parent
        // move to (120,130) places the window at (320,180).
        if (offset == null) {
            Point location = shell.getLocation();
            offset = new Point(location.x - parentLocation.x, location.y - parentLocation.y);
            return;
        }
        shell.setLocation(parentLocation.x + offset.x, parentLocation.y + offset.y);
    }
}
