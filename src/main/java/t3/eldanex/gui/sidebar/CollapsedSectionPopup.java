/*
 * Lends a sidebar section's composite to a non-blocking tool popup while the sidebar is collapsed.
 * createContents moves the composite into the popup, which opens right of the anchor rectangle and
 * reaches down the parent's client area. close puts the composite back under its original parent
 * before the shell is disposed. Losing activation closes the popup, and onClose runs after every
 * close.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a sidebar section while the sidebar is collapsed: the section's control is moved into a
 * popup beside the sidebar strip and moved back when the popup closes (it closes when it loses
 * focus).
 */
public class CollapsedSectionPopup extends Window {

    private static final int WIDTH = 320;

    private final Composite control;
    private final Composite originalParent;
    /**
     * In the parent shell's coordinates. Its right edge and top set the popup's position, and its
     * top also limits the height.
     */
    private final Rectangle anchor;
    /**
     * Space left free below the popup, subtracted from the height.
     */
    private final int marginBottom;
    private final Runnable onClose;

    public CollapsedSectionPopup(Shell parent, Composite control, Rectangle anchor, int marginBottom, Runnable onClose) {
        super(parent);
        this.control = control;
        // Recorded before any reparenting, so close knows where the composite belongs.
        this.originalParent = control.getParent();
        this.anchor = anchor;
        this.marginBottom = marginBottom;
        this.onClose = onClose;
        setShellStyle(SWT.RESIZE | SWT.ON_TOP | SWT.TOOL);
        // open() returns at once instead of running its own event loop.
        setBlockOnOpen(false);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setLayout(new FillLayout());
        // Clicking anywhere else (the window, another application) closes the popup.
        shell.addListener(SWT.Deactivate, e -> shell.getDisplay().asyncExec(() -> {
            // The close is deferred with asyncExec, so the shell is checked again because it may
            // be disposed by then.
            if (!shell.isDisposed()) {
                close();
            }
        }));
    }

    @Override
    protected Control createContents(Composite parent) {
        WindowHostComposite host = new WindowHostComposite(this, parent, SWT.NONE, this);
        host.setLayout(new FillLayout());
        // Where reparenting is not supported, the composite stays in the sidebar and is only made
        // visible.
        if (control.isReparentable()) {
            control.setParent(host);
        }
        control.setVisible(true);
        return host;
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        Shell parent = getParentShell();
        // The anchor is relative to the parent shell, so toDisplay converts the point at its right
        // edge and top into screen coordinates.
        return parent.toDisplay(anchor.x + anchor.width, anchor.y);
    }

    @Override
    protected Point getInitialSize() {
        Rectangle client = getParentShell().getClientArea();
        // Fills the parent's client area below the anchor, minus the bottom margin, but never less
        // than 200 pixels. For example, height 800, anchor.y 100 and margin 40 give 660, while a
        // client height of 250 gives 200.
        int height = Math.max(200, client.height - anchor.y - marginBottom);
        return new Point(WIDTH, height);
    }

    @Override
    public boolean close() {
        // The control goes back to the sidebar before the popup's shell is disposed with it.
        if (!control.isDisposed() && !originalParent.isDisposed() && control.getParent() != originalParent) {
            control.setParent(originalParent);
            originalParent.layout(true, true);
        }
        boolean closed = super.close();
        // Runs even when super.close() returns false.
        if (onClose != null) {
            onClose.run();
        }
        return closed;
    }
}
